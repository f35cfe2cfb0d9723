/*
 * Holds a fixed, in-memory table of incident categories, with a version number and a hex digest
 * beside it. Each entry pairs a numeric id and a two-letter code with a group, an audience of
 * either "all" or "officer", an emoji, and labels in English, Sinhala and Tamil. The object is a
 * singleton, so the list is built once, on first access.
 */
package lk.gov.dmc.sldms.mobile

object GeneratedCodebookCatalogue {
/**
 * A compile-time constant, so its value is copied into calling code at build time; callers
 * compiled against an older value keep that number until they are rebuilt.
 */
const val CODEBOOK_VERSION = 1
/**
 * A 64-character hex string, which is the length of a SHA-256 digest written in hex; it is a
 * literal, so editing the list below does not change it.
 */
const val CODEBOOK_YAML_SHA256 = "b8b96f19448f85a10e16d1b2f232eddb6d395dad080fcc60c36ea45419b9b953"

private val CATEGORIES = listOf(
  CodebookCategory(
  0,
  "PD",
  "Rescue",
  "all",
  "👥",
  "People in danger",
  "අනතුරේ සිටින පුද්ගලයින්",
  "ஆபத்தில் உள்ளவர்கள்"
  ),
  CodebookCategory(
  1,
  "MD",
  "Health",
  "all",
  "🚑",
  "Medical",
  "වෛද්\u200dය",
  "மருத்துவம்"
  ),
  CodebookCategory(
  2,
  "FL",
  "Met",
  "all",
  "🌊",
  "Flood",
  "ගංවතුර",
  "வெள்ளம்"
  ),
  CodebookCategory(
  3,
  "LS",
  "Geo",
  "all",
  "⛰\uFE0F",
  "Landslide and slope",
  "නායයෑම",
  "மண்சரிவு"
  ),
  CodebookCategory(
  4,
  "WX",
  "Met",
  "all",
  "⛈\uFE0F",
  "Storm, wind and lightning",
  "කුණාටු, සුළං සහ අකුණු",
  "புயல், காற்று, மின்னல்"
  ),
  CodebookCategory(
  5,
  "CO",
  "Geo",
  "all",
  "🌊",
  "Coast and sea",
  "වෙරළ සහ මුහුද",
  "கடற்கரை மற்றும் கடல்"
  ),
  CodebookCategory(
  6,
  "DR",
  "Env",
  "all",
  "☀\uFE0F",
  "Drought and water shortage",
  "නියඟය සහ ජල හිඟය",
  "வறட்சி மற்றும் நீர் பற்றாக்குறை"
  ),
  CodebookCategory(
  7,
  "RB",
  "Infra",
  "all",
  "🚧",
  "Roads and bridges",
  "මාර්ග සහ පාලම්",
  "வீதிகள் மற்றும் பாலங்கள்"
  ),
  CodebookCategory(
  8,
  "UT",
  "Infra",
  "all",
  "⚡",
  "Utilities and communications",
  "උපයෝගිතා සහ සන්නිවේදනය",
  "பயன்பாடுகள் மற்றும் தொடர்பு"
  ),
  CodebookCategory(
  9,
  "BD",
  "Safety",
  "all",
  "🏢",
  "Buildings and structures",
  "ගොඩනැගිලි",
  "கட்டடங்கள்"
  ),
  CodebookCategory(
  10,
  "FH",
  "Fire",
  "all",
  "🔥",
  "Fire and hazardous materials",
  "ගිනි සහ අනතුරුදායක ද්\u200dරව්\u200dය",
  "தீ மற்றும் ஆபத்தான பொருட்கள்"
  ),
  CodebookCategory(
  11,
  "AN",
  "Env",
  "all",
  "🐘",
  "Animals and wildlife",
  "සතුන් සහ වන ජීවීන්",
  "விலங்குகள் மற்றும் வனவிலங்குகள்"
  ),
  CodebookCategory(
  12,
  "EP",
  "Health",
  "all",
  "☣\uFE0F",
  "Disease outbreak",
  "රෝග පැතිරීම",
  "நோய்ப் பரவல்"
  ),
  CodebookCategory(
  13,
  "SN",
  "Rescue",
  "all",
  "⛺",
  "Shelter and needs",
  "නවාතැන් සහ අවශ්\u200dයතා",
  "தங்குமிடம் மற்றும் தேவைகள்"
  ),
  CodebookCategory(
  14,
  "SC",
  "Security",
  "all",
  "🚨",
  "Security",
  "ආරක්ෂාව",
  "பாதுகாப்பு"
  ),
  CodebookCategory(
  15,
  "AC",
  "Other",
  "all",
  "✅",
  "All clear",
  "තත්වය සාමාන්\u200dයයි",
  "நிலைமை சீரானது"
  ),
  CodebookCategory(
  20,
  "OS",
  "Other",
  "officer",
  "👮",
  "Officer status",
  "නිලධාරි තත්වය",
  "அலுவலர் நிலை"
  ),
  CodebookCategory(
  21,
  "SR",
  "Other",
  "officer",
  "📋",
  "Situation report (METHANE)",
  "තත්ව වාර්තාව",
  "நிலைமை அறிக்கை"
  ),
  CodebookCategory(
  22,
  "TK",
  "Other",
  "officer",
  "🛠\uFE0F",
  "Task and resource status",
  "කාර්ය සහ සම්පත් තත්වය",
  "பணி மற்றும் வள நிலை"
  ),
  CodebookCategory(
  23,
  "SP",
  "Other",
  "officer",
  "📦",
  "Supplies and logistics",
  "සැපයුම් සහ සැපයුම් ජාලය",
  "விநியோகம் மற்றும் தளவாடம்"
  )
)
}
