/*
 * Holds a fixed, in-memory table of incident categories, with a version number and a hex digest
 * beside it. Each entry pairs a numeric id and a two-letter code with a group, an audience of
 * either "all" or "officer", an emoji, and labels in English, Sinhala and Tamil. The object is a
 * singleton, so the list is built once, on first access.
 *
 * Keeps a fixed, multilingual catalogue of reportable situations as one in-memory list, and
 * further lists and keyed lookup tables next to it. Each situation row holds a per-group
 * ordinal, a two-letter group code, a combined code, an integer that is unique across the list,
 * labels in English, Sinhala and Tamil, a lowercase tag and a flag. The tag is one of "none",
 * "any", "gn", "river", "road", "bridge", "water_body", "hospital" or "shelter", with "any" used
 * only by SR-01. The flag is true for exactly six rows: PD-01, PD-02 and MD-01 to MD-04.
 *
 * Holds a fixed codebook for disaster reports and alerts: eight modifier groups, fourteen counted
 * quantities, thirty relief needs, eight place kinds and twenty-four instructions, each entry
 * keyed by a small integer index. All lists and maps are built once, on first use of the object,
 * and nothing shown here changes them afterwards. The private maps below are only views over these
 * lists and over the category and situation lists. They let a report field be resolved from its
 * index, code, wire code, key or name without scanning a list.
 *
 * Builds lookup maps over the codebook lists once, when the object is first initialized, and
 * exposes functions that resolve codes, indexes and wire codes against them. Code lookups trim and
 * uppercase their input, so codes match case-insensitively. resolveWireCode and wireCodeToDisplay
 * are near inverses. A wire code packs a category index times 32 plus a situation number into 10
 * bits, and codes with no table entry are encoded or rendered from that arithmetic.
 */
package lk.gov.dmc.sldms.mobile

/**
 * A Kotlin object has exactly one instance, created the first time any of its members is touched.
 * On the JVM this runs under class-initialisation locking, so SITUATIONS is built once even if
 * several threads reach it together. If the initialiser throws, the first access fails with
 * ExceptionInInitializerError and later accesses fail with NoClassDefFoundError, so a bad row
 * makes the whole object unusable rather than only that row.
 */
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

val CATEGORIES = listOf(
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

  /**
   * Rows are grouped by two-letter code in a fixed order, and the first argument restarts at 1 in
   * each group, so it picks out a row only together with that code. The combined code, such as
   * "MD-03", is unique on its own. The fourth argument equals 32 × block + ordinal. Blocks 0 to 15
   * run from PD through AC, then 20 to 23 hold OS, SR, TK and SP. For example, MD-03 is 32 × 1 + 3
   * = 35 and OS-01 is 32 × 20 + 1 = 641. Added rows must keep this value unique and the combined
   * code in step with the first two arguments.
   */
  val SITUATIONS = listOf(
    CodebookSituation(1, "PD", "PD-01", 1, "Trapped by rising water", "ඉහළ යන ජලයෙන් සිරවී ඇත", "உயரும் நீரால் சிக்கியுள்ளனர்", "river", true),
    CodebookSituation(2, "PD", "PD-02", 2, "Trapped under debris or collapsed building", "සුන්බුන් යට සිරවී ඇත", "இடிபாடுகளின் கீழ் சிக்கியுள்ளனர்", "none", true),
    CodebookSituation(3, "PD", "PD-03", 3, "Stranded on roof or high ground", "වහලය හෝ උස් බිමක සිරවී ඇත", "கூரை அல்லது மேட்டில் சிக்கியுள்ளனர்", "none", false),
    CodebookSituation(4, "PD", "PD-04", 4, "Person swept away by water", "ජලයට ගසාගෙන ගොස් ඇත", "நீரில் அடித்துச் செல்லப்பட்டார்", "river", false),
    CodebookSituation(5, "PD", "PD-05", 5, "Person missing", "පුද්ගලයෙකු අතුරුදන්", "ஒருவர் காணவில்லை", "none", false),
    CodebookSituation(6, "PD", "PD-06", 6, "Need evacuation now", "වහාම ඉවත් කිරීම අවශ්‍යයි", "உடனடி வெளியேற்றம் தேவை", "none", false),
    CodebookSituation(7, "PD", "PD-07", 7, "Isolated village or group cut off", "ගම්මානය හුදකලා වී ඇත", "கிராமம் துண்டிக்கப்பட்டுள்ளது", "gn", false),
    CodebookSituation(8, "PD", "PD-08", 8, "Vulnerable people need help (elderly, disabled, bedridden)", "අවදානම් පුද්ගලයින්ට උදව් අවශ්‍යයි", "பாதிக்கப்படக்கூடியவர்களுக்கு உதவி தேவை", "none", false),
    CodebookSituation(9, "PD", "PD-09", 9, "Children unaccompanied", "භාරකරුවන් නැති ළමුන්", "பாதுகாவலர் இல்லாத குழந்தைகள்", "none", false),
    CodebookSituation(10, "PD", "PD-10", 10, "Boat or vehicle in difficulty", "බෝට්ටුවක් හෝ වාහනයක් අපහසුතාවයේ", "படகு அல்லது வாகனம் சிரமத்தில்", "none", false),
    CodebookSituation(1, "MD", "MD-01", 33, "Injured, can walk (green)", "තුවාල ලැබූ, ඇවිදිය හැක", "காயம், நடக்க முடியும்", "none", true),
    CodebookSituation(2, "MD", "MD-02", 34, "Seriously injured (yellow)", "බරපතල තුවාල", "கடுமையான காயம்", "none", true),
    CodebookSituation(3, "MD", "MD-03", 35, "Life-threatening, needs immediate care (red)", "ජීවිතයට තර්ජනයක්, වහාම ප්‍රතිකාර අවශ්‍යයි", "உயிருக்கு ஆபத்து, உடனடி சிகிச்சை", "none", true),
    CodebookSituation(4, "MD", "MD-04", 36, "Dead (black)", "මියගොස්", "இறந்தவர்", "none", true),
    CodebookSituation(5, "MD", "MD-05", 37, "Unconscious or not breathing", "සිහිසුන් හෝ හුස්ම නැත", "சுயநினைவு இல்லை அல்லது சுவாசமில்லை", "none", false),
    CodebookSituation(6, "MD", "MD-06", 38, "Snake bite", "සර්ප දෂ්ට කිරීම", "பாம்புக்கடி", "none", false),
    CodebookSituation(7, "MD", "MD-07", 39, "Drowning victim recovered", "දියේ ගිලුණු අයෙකු ගොඩට ගත්තා", "நீரில் மூழ்கியவர் மீட்கப்பட்டார்", "none", false),
    CodebookSituation(8, "MD", "MD-08", 40, "Electric shock or lightning strike", "විදුලි සැර හෝ අකුණු පහරක්", "மின்சாரம் அல்லது மின்னல் தாக்குதல்", "none", false),
    CodebookSituation(9, "MD", "MD-09", 41, "Pregnant woman in labour or complications", "ප්‍රසූත වේදනා හෝ සංකූලතා", "பிரசவ வலி அல்லது சிக்கல்", "none", false),
    CodebookSituation(10, "MD", "MD-10", 42, "Chronic patient needs medicine (insulin, dialysis)", "නිදන්ගත රෝගියෙකුට ඖෂධ අවශ්‍යයි", "நாள்பட்ட நோயாளிக்கு மருந்து தேவை", "none", false),
    CodebookSituation(11, "MD", "MD-11", 43, "Mental distress or trauma", "මානසික පීඩනය", "மன உளைச்சல்", "none", false),
    CodebookSituation(12, "MD", "MD-12", 44, "Hospital or clinic damaged or overwhelmed", "රෝහල හානි වී හෝ අධික තදබදය", "மருத்துவமனை சேதம் அல்லது நெரிசல்", "hospital", false),
    CodebookSituation(1, "FL", "FL-01", 65, "Water level rising", "ජල මට්ටම ඉහළ යයි", "நீர்மட்டம் உயர்கிறது", "river", false),
    CodebookSituation(2, "FL", "FL-02", 66, "Houses flooded", "නිවාස ජලයෙන් යට වී ඇත", "வீடுகள் வெள்ளத்தில்", "gn", false),
    CodebookSituation(3, "FL", "FL-03", 67, "Flash flood", "හදිසි ගංවතුර", "திடீர் வெள்ளம்", "river", false),
    CodebookSituation(4, "FL", "FL-04", 68, "River overflowing banks", "ගඟ ඉවුරු පිටාර ගලයි", "ஆறு கரை புரண்டு ஓடுகிறது", "river", false),
    CodebookSituation(5, "FL", "FL-05", 69, "Tank, reservoir or dam overflowing", "වැව හෝ ජලාශය පිටාර ගලයි", "குளம் அல்லது நீர்த்தேக்கம் நிரம்பி வழிகிறது", "water_body", false),
    CodebookSituation(6, "FL", "FL-06", 70, "Tank bund or dam breached", "වැව් බැම්ම කැඩී ඇත", "குள அணைக்கட்டு உடைந்துள்ளது", "water_body", false),
    CodebookSituation(7, "FL", "FL-07", 71, "Urban drainage flooding", "නාගරික කාණු පිටාර ගැලීම", "நகர வடிகால் வெள்ளம்", "gn", false),
    CodebookSituation(8, "FL", "FL-08", 72, "Paddy fields and crops flooded", "කුඹුරු සහ වගාවන් ජලයෙන් යට", "வயல்கள் மற்றும் பயிர்கள் வெள்ளத்தில்", "gn", false),
    CodebookSituation(9, "FL", "FL-09", 73, "Water receding", "ජලය බැස යයි", "நீர் வடிகிறது", "river", false),
    CodebookSituation(10, "FL", "FL-10", 74, "Contaminated flood water or sewage", "දූෂිත ගංවතුර ජලය", "மாசடைந்த வெள்ள நீர்", "gn", false),
    CodebookSituation(1, "LS", "LS-01", 97, "Cracks in ground or walls", "බිමේ හෝ බිත්තිවල ඉරිතැලීම්", "தரை அல்லது சுவர்களில் விரிசல்", "none", false),
    CodebookSituation(2, "LS", "LS-02", 98, "Tilting trees, poles or walls", "ගස්, කණු හෝ බිත්ති ඇලවීම", "மரங்கள், கம்பங்கள் சாய்வு", "none", false),
    CodebookSituation(3, "LS", "LS-03", 99, "New springs or muddy water from slope", "බෑවුමෙන් නව උල්පත් හෝ මඩ ජලය", "சரிவில் புதிய ஊற்று அல்லது சேற்று நீர்", "none", false),
    CodebookSituation(4, "LS", "LS-04", 100, "Landslide happened", "නායයෑමක් සිදුවී ඇත", "மண்சரிவு ஏற்பட்டது", "gn", false),
    CodebookSituation(5, "LS", "LS-05", 101, "Houses buried", "නිවාස වැළලී ඇත", "வீடுகள் புதைந்துள்ளன", "gn", false),
    CodebookSituation(6, "LS", "LS-06", 102, "Road buried or blocked by slide", "නායයෑමෙන් මාර්ගය අවහිර", "மண்சரிவால் வீதி மூடப்பட்டது", "road", false),
    CodebookSituation(7, "LS", "LS-07", 103, "Rockfall", "ගල් පෙරළීම", "பாறை விழுதல்", "road", false),
    CodebookSituation(8, "LS", "LS-08", 104, "Cut-slope failure", "කැපූ බෑවුම කඩා වැටීම", "வெட்டுச் சரிவு சரிவு", "road", false),
    CodebookSituation(9, "LS", "LS-09", 105, "Sinkhole or ground subsidence", "බිම ගිලා බැසීම", "நில அமிழ்வு", "none", false),
    CodebookSituation(10, "LS", "LS-10", 106, "Mud or debris flow", "මඩ ප්‍රවාහය", "சேற்று ஓட்டம்", "river", false),
    CodebookSituation(1, "WX", "WX-01", 129, "Very heavy rain now", "දැන් ඉතා තද වැසි", "இப்போது மிகக் கனமழை", "none", false),
    CodebookSituation(2, "WX", "WX-02", 130, "Strong wind or cyclone damage", "තද සුළං හෝ සුළි කුණාටු හානි", "பலத்த காற்று அல்லது புயல் சேதம்", "none", false),
    CodebookSituation(3, "WX", "WX-03", 131, "Mini-tornado or whirlwind", "කුඩා ටොනේඩෝ", "சிறு சூறாவளி", "none", false),
    CodebookSituation(4, "WX", "WX-04", 132, "Lightning strike damage", "අකුණු හානි", "மின்னல் சேதம்", "none", false),
    CodebookSituation(5, "WX", "WX-05", 133, "Trees fallen", "ගස් කඩා වැටී", "மரங்கள் விழுந்துள்ளன", "road", false),
    CodebookSituation(6, "WX", "WX-06", 134, "Roofs blown off", "වහල ගැලවී ගොස්", "கூரைகள் பறந்துவிட்டன", "gn", false),
    CodebookSituation(7, "WX", "WX-07", 135, "Hail", "අයිස් වැසි", "ஆலங்கட்டி மழை", "none", false),
    CodebookSituation(1, "CO", "CO-01", 161, "High waves or storm surge", "උස් රළ හෝ කුණාටු රළ", "உயர் அலைகள் அல்லது புயல் எழுச்சி", "none", false),
    CodebookSituation(2, "CO", "CO-02", 162, "Sea water entering land", "මුහුදු ජලය ගොඩබිමට", "கடல் நீர் நிலத்தில் புகுதல்", "gn", false),
    CodebookSituation(3, "CO", "CO-03", 163, "Coastal erosion damaging homes or road", "වෙරළ ඛාදනය", "கடலரிப்பு", "road", false),
    CodebookSituation(4, "CO", "CO-04", 164, "Sudden sea withdrawal (tsunami sign)", "මුහුද හදිසියේ පසුබැසීම (සුනාමි ලකුණ)", "கடல் திடீரென பின்வாங்குதல் (சுனாமி அறிகுறி)", "none", false),
    CodebookSituation(5, "CO", "CO-05", 165, "Fishing boats missing at sea", "ධීවර යාත්‍රා මුහුදේ අතුරුදන්", "மீன்பிடிப் படகுகள் காணவில்லை", "none", false),
    CodebookSituation(6, "CO", "CO-06", 166, "Lagoon or river mouth flooding", "කලපුව හෝ ගං මෝය පිටාර", "கடல்நீரேரி அல்லது முகத்துவார வெள்ளம்", "water_body", false),
    CodebookSituation(7, "CO", "CO-07", 167, "Oil spill or debris on shore", "තෙල් කාන්දුව වෙරළට", "கரையில் எண்ணெய் கசிவு", "none", false),
    CodebookSituation(1, "DR", "DR-01", 193, "Drinking water shortage", "පානීය ජල හිඟය", "குடிநீர் பற்றாக்குறை", "gn", false),
    CodebookSituation(2, "DR", "DR-02", 194, "Wells or tanks dried up", "ළිං හෝ වැව් සිඳී ගොස්", "கிணறுகள் அல்லது குளங்கள் வறண்டுவிட்டன", "water_body", false),
    CodebookSituation(3, "DR", "DR-03", 195, "Crop failure from drought", "නියඟයෙන් වගා විනාශය", "வறட்சியால் பயிர் அழிவு", "gn", false),
    CodebookSituation(4, "DR", "DR-04", 196, "Livestock dying for lack of water", "ජලය නොමැතිව සතුන් මිය යයි", "நீரின்றி கால்நடைகள் இறப்பு", "gn", false),
    CodebookSituation(5, "DR", "DR-05", 197, "Extreme heat affecting people", "අධික උෂ්ණත්වය", "கடும் வெப்பம்", "gn", false),
    CodebookSituation(1, "RB", "RB-01", 225, "Road blocked", "මාර්ගය අවහිරයි", "வீதி மூடப்பட்டுள்ளது", "road", false),
    CodebookSituation(2, "RB", "RB-02", 226, "Road washed away", "මාර්ගය සේදී ගොස්", "வீதி அடித்துச் செல்லப்பட்டது", "road", false),
    CodebookSituation(3, "RB", "RB-03", 227, "Bridge collapsed", "පාලම කඩා වැටී ඇත", "பாலம் இடிந்து விழுந்தது", "bridge", false),
    CodebookSituation(4, "RB", "RB-04", 228, "Bridge unsafe or damaged", "පාලම අනාරක්ෂිතයි", "பாலம் பாதுகாப்பற்றது", "bridge", false),
    CodebookSituation(5, "RB", "RB-05", 229, "Road under water", "මාර්ගය ජලයෙන් යට", "வீதி நீரில் மூழ்கியுள்ளது", "road", false),
    CodebookSituation(6, "RB", "RB-06", 230, "Passable with care", "ප්‍රවේශමෙන් ගමන් කළ හැක", "கவனமாக செல்லலாம்", "road", false),
    CodebookSituation(7, "RB", "RB-07", 231, "Causeway or culvert damaged", "බෝක්කුව හානි වී", "மதகு சேதமடைந்தது", "road", false),
    CodebookSituation(8, "RB", "RB-08", 232, "Railway blocked or damaged", "දුම්රිය මාර්ගය අවහිර", "ரயில் பாதை தடை", "none", false),
    CodebookSituation(9, "RB", "RB-09", 233, "Ferry or boat crossing stopped", "පාරු සේවය නැවතී", "படகுச் சேவை நிறுத்தம்", "river", false),
    CodebookSituation(10, "RB", "RB-10", 234, "Road reopened", "මාර්ගය නැවත විවෘතයි", "வீதி மீண்டும் திறக்கப்பட்டது", "road", false),
    CodebookSituation(1, "UT", "UT-01", 257, "Power down", "විදුලිය නැත", "மின்சாரம் இல்லை", "gn", false),
    CodebookSituation(2, "UT", "UT-02", 258, "Power lines down (danger)", "විදුලි රැහැන් බිම වැටී (අනතුරුදායකයි)", "மின் கம்பிகள் விழுந்துள்ளன (ஆபத்து)", "road", false),
    CodebookSituation(3, "UT", "UT-03", 259, "Water supply cut", "ජල සැපයුම නැවතී", "நீர் விநியோகம் தடை", "gn", false),
    CodebookSituation(4, "UT", "UT-04", 260, "Mobile network down", "ජංගම ජාලය නැත", "கைபேசி வலையமைப்பு இல்லை", "gn", false),
    CodebookSituation(5, "UT", "UT-05", 261, "Only SMS or weak voice working", "SMS හෝ දුර්වල හඬ පමණි", "SMS அல்லது பலவீனமான அழைப்பு மட்டும்", "gn", false),
    CodebookSituation(6, "UT", "UT-06", 262, "Fuel shortage", "ඉන්ධන හිඟය", "எரிபொருள் பற்றாக்குறை", "gn", false),
    CodebookSituation(7, "UT", "UT-07", 263, "Gas or LPG shortage", "ගෑස් හිඟය", "எரிவாயு பற்றாக்குறை", "gn", false),
    CodebookSituation(1, "BD", "BD-01", 289, "Building collapsed", "ගොඩනැගිල්ල කඩා වැටී", "கட்டடம் இடிந்து விழுந்தது", "none", false),
    CodebookSituation(2, "BD", "BD-02", 290, "Building badly damaged, unsafe", "ගොඩනැගිල්ල දැඩි හානි, අනාරක්ෂිතයි", "கட்டடம் கடும் சேதம், பாதுகாப்பற்றது", "none", false),
    CodebookSituation(3, "BD", "BD-03", 291, "House partly damaged", "නිවස අර්ධ වශයෙන් හානි", "வீடு பகுதியளவில் சேதம்", "none", false),
    CodebookSituation(4, "BD", "BD-04", 292, "School or shelter building damaged", "පාසල හෝ ආරක්ෂිත ස්ථානය හානි", "பாடசாலை அல்லது தங்குமிடம் சேதம்", "shelter", false),
    CodebookSituation(5, "BD", "BD-05", 293, "Wall or retaining wall collapsed", "බිත්තිය කඩා වැටී", "சுவர் இடிந்தது", "none", false),
    CodebookSituation(1, "FH", "FH-01", 321, "Building fire", "ගොඩනැගිලි ගින්නක්", "கட்டடத் தீ", "none", false),
    CodebookSituation(2, "FH", "FH-02", 322, "Forest or grass fire", "ලැව් ගින්නක්", "காட்டுத் தீ", "gn", false),
    CodebookSituation(3, "FH", "FH-03", 323, "Gas leak", "ගෑස් කාන්දුවක්", "எரிவாயு கசிவு", "none", false),
    CodebookSituation(4, "FH", "FH-04", 324, "Chemical spill or factory incident", "රසායනික කාන්දුවක්", "இரசாயனக் கசிவு", "none", false),
    CodebookSituation(5, "FH", "FH-05", 325, "Explosion", "පිපිරීමක්", "வெடிப்பு", "none", false),
    CodebookSituation(6, "FH", "FH-06", 326, "Vehicle fire or crash with fuel", "වාහන ගින්නක්", "வாகனத் தீ", "road", false),
    CodebookSituation(1, "AN", "AN-01", 353, "Wild elephants in village", "ගම්මානයේ වල් අලි", "கிராமத்தில் காட்டு யானைகள்", "gn", false),
    CodebookSituation(2, "AN", "AN-02", 354, "Elephant attack", "අලි ප්‍රහාරයක්", "யானைத் தாக்குதல்", "gn", false),
    CodebookSituation(3, "AN", "AN-03", 355, "Crocodile sighting in flood water", "ගංවතුරේ කිඹුලන්", "வெள்ளத்தில் முதலைகள்", "river", false),
    CodebookSituation(4, "AN", "AN-04", 356, "Snakes in homes or shelters", "නිවෙස්වල සර්පයින්", "வீடுகளில் பாம்புகள்", "none", false),
    CodebookSituation(5, "AN", "AN-05", 357, "Dead animals (disease risk)", "මළ සතුන් (රෝග අවදානම)", "இறந்த விலங்குகள் (நோய் அபாயம்)", "none", false),
    CodebookSituation(6, "AN", "AN-06", 358, "Stray or trapped animals need help", "සිරවූ සතුන්ට උදව් අවශ්‍යයි", "சிக்கிய விலங்குகளுக்கு உதவி", "none", false),
    CodebookSituation(1, "EP", "EP-01", 385, "Fever cases rising (possible dengue)", "උණ රෝගීන් වැඩිවීම (ඩෙංගු විය හැක)", "காய்ச்சல் அதிகரிப்பு (டெங்கு இருக்கலாம்)", "gn", false),
    CodebookSituation(2, "EP", "EP-02", 386, "Possible leptospirosis (rat fever)", "මී උණ විය හැක", "எலிக்காய்ச்சல் இருக்கலாம்", "gn", false),
    CodebookSituation(3, "EP", "EP-03", 387, "Diarrhoea or vomiting outbreak", "පාචනය පැතිරීම", "வயிற்றுப்போக்கு பரவல்", "shelter", false),
    CodebookSituation(4, "EP", "EP-04", 388, "Skin or eye infections spreading", "සම හෝ ඇස් ආසාදන", "தோல் அல்லது கண் தொற்று", "shelter", false),
    CodebookSituation(5, "EP", "EP-05", 389, "Mosquito breeding sites", "මදුරු බෝවන ස්ථාන", "நுளம்பு பெருகும் இடங்கள்", "gn", false),
    CodebookSituation(1, "SN", "SN-01", 417, "Shelter full", "ආරක්ෂිත ස්ථානය පිරී ඇත", "தங்குமிடம் நிரம்பியுள்ளது", "shelter", false),
    CodebookSituation(2, "SN", "SN-02", 418, "Shelter needed for families", "පවුල් සඳහා නවාතැන් අවශ්‍යයි", "குடும்பங்களுக்கு தங்குமிடம் தேவை", "gn", false),
    CodebookSituation(3, "SN", "SN-03", 419, "Need food", "ආහාර අවශ්‍යයි", "உணவு தேவை", "none", false),
    CodebookSituation(4, "SN", "SN-04", 420, "Need drinking water", "පානීය ජලය අවශ්‍යයි", "குடிநீர் தேவை", "none", false),
    CodebookSituation(5, "SN", "SN-05", 421, "Need medicine", "ඖෂධ අවශ්‍යයි", "மருந்து தேவை", "none", false),
    CodebookSituation(6, "SN", "SN-06", 422, "Need boats", "බෝට්ටු අවශ්‍යයි", "படகுகள் தேவை", "none", false),
    CodebookSituation(7, "SN", "SN-07", 423, "Need transport or evacuation vehicles", "ප්‍රවාහන අවශ්‍යයි", "போக்குவரத்து தேவை", "none", false),
    CodebookSituation(8, "SN", "SN-08", 424, "Need dry clothes, mats, blankets", "වියළි ඇඳුම්, පැදුරු, බ්ලැන්කට් අවශ්‍යයි", "உலர் உடை, பாய், போர்வை தேவை", "shelter", false),
    CodebookSituation(9, "SN", "SN-09", 425, "Need sanitation (toilets, hygiene kits)", "සනීපාරක්ෂක පහසුකම් අවශ්‍යයි", "சுகாதார வசதி தேவை", "shelter", false),
    CodebookSituation(10, "SN", "SN-10", 426, "Need baby food and supplies", "ළදරු ආහාර අවශ්‍යයි", "குழந்தை உணவு தேவை", "none", false),
    CodebookSituation(11, "SN", "SN-11", 427, "Need women's hygiene supplies", "කාන්තා සනීපාරක්ෂක ද්‍රව්‍ය අවශ්‍යයි", "பெண்கள் சுகாதாரப் பொருட்கள் தேவை", "none", false),
    CodebookSituation(12, "SN", "SN-12", 428, "Need lighting, torches, power banks", "ආලෝකය, විදුලි පන්දම් අවශ්‍යයි", "விளக்கு, டார்ச் தேவை", "none", false),
    CodebookSituation(13, "SN", "SN-13", 429, "Need cooking fuel or gas", "ඉවුම් පිහුම් ඉන්ධන අවශ්‍යයි", "சமையல் எரிபொருள் தேவை", "none", false),
    CodebookSituation(14, "SN", "SN-14", 430, "Need volunteers or labour", "ස්වේච්ඡා සේවකයින් අවශ්‍යයි", "தன்னார்வலர்கள் தேவை", "none", false),
    CodebookSituation(1, "SC", "SC-01", 449, "Looting or theft", "කොල්ලකෑම", "கொள்ளை", "none", false),
    CodebookSituation(2, "SC", "SC-02", 450, "Violence or threat", "හිංසනය හෝ තර්ජනය", "வன்முறை அல்லது அச்சுறுத்தல்", "none", false),
    CodebookSituation(3, "SC", "SC-03", 451, "Crowd or panic at distribution point", "බෙදාහැරීමේ ස්ථානයේ කලබලය", "விநியோக இடத்தில் கூட்ட நெரிசல்", "none", false),
    CodebookSituation(4, "SC", "SC-04", 452, "Gender-based violence or exploitation risk", "ස්ත්‍රී පුරුෂ භාවය මත හිංසනය", "பாலின அடிப்படை வன்முறை அபாயம்", "shelter", false),
    CodebookSituation(5, "SC", "SC-05", 453, "Child protection concern", "ළමා ආරක්ෂණ ගැටලුව", "சிறுவர் பாதுகாப்பு கவலை", "none", false),
    CodebookSituation(1, "AC", "AC-01", 481, "Situation over at this place", "මෙම ස්ථානයේ තත්වය අවසන්", "இவ்விடத்தில் நிலைமை முடிந்தது", "none", false),
    CodebookSituation(2, "AC", "AC-02", 482, "Everyone safe here", "සියලු දෙනා ආරක්ෂිතයි", "அனைவரும் பாதுகாப்பாக உள்ளனர்", "none", false),
    CodebookSituation(3, "AC", "AC-03", 483, "Water receded, people returning home", "ජලය බැස ගොස්, ජනතාව නිවෙස් වෙත", "நீர் வடிந்தது, மக்கள் வீடு திரும்புகின்றனர்", "gn", false),
    CodebookSituation(1, "OS", "OS-01", 641, "On scene", "ස්ථානයට පැමිණියා", "சம்பவ இடத்தில்", "none", false),
    CodebookSituation(2, "OS", "OS-02", 642, "En route", "ගමනේ", "வழியில்", "none", false),
    CodebookSituation(3, "OS", "OS-03", 643, "Situation under control", "තත්වය පාලනය යටතේ", "நிலைமை கட்டுப்பாட்டில்", "none", false),
    CodebookSituation(4, "OS", "OS-04", 644, "Need backup", "අමතර සහාය අවශ්‍යයි", "கூடுதல் உதவி தேவை", "none", false),
    CodebookSituation(5, "OS", "OS-05", 645, "Cannot reach site", "ස්ථානයට ළඟා විය නොහැක", "இடத்தை அடைய முடியவில்லை", "road", false),
    CodebookSituation(6, "OS", "OS-06", 646, "Rescue completed", "බේරා ගැනීම අවසන්", "மீட்பு முடிந்தது", "none", false),
    CodebookSituation(7, "OS", "OS-07", 647, "Officer in danger", "නිලධාරියා අනතුරේ", "அலுவலர் ஆபத்தில்", "none", false),
    CodebookSituation(8, "OS", "OS-08", 648, "Off duty or relieved", "රාජකාරියෙන් නිදහස්", "பணியிலிருந்து விடுவிப்பு", "none", false),
    CodebookSituation(1, "SR", "SR-01", 673, "METHANE situation report", "METHANE තත්ව වාර්තාව", "METHANE நிலைமை அறிக்கை", "any", false),
    CodebookSituation(2, "SR", "SR-02", 674, "Area damage assessment (rapid)", "ප්‍රදේශ හානි තක්සේරුව", "பகுதி சேத மதிப்பீடு", "gn", false),
    CodebookSituation(3, "SR", "SR-03", 675, "Shelter status", "ආරක්ෂිත ස්ථාන තත්වය", "தங்குமிட நிலை", "shelter", false),
    CodebookSituation(1, "TK", "TK-01", 705, "Task accepted", "කාර්යය භාරගත්තා", "பணி ஏற்கப்பட்டது", "none", false),
    CodebookSituation(2, "TK", "TK-02", 706, "Task in progress", "කාර්යය ක්‍රියාත්මකයි", "பணி நடைபெறுகிறது", "none", false),
    CodebookSituation(3, "TK", "TK-03", 707, "Task done", "කාර්යය අවසන්", "பணி முடிந்தது", "none", false),
    CodebookSituation(4, "TK", "TK-04", 708, "Task blocked", "කාර්යය අවහිරයි", "பணி தடைப்பட்டது", "none", false),
    CodebookSituation(5, "TK", "TK-05", 709, "Resource available", "සම්පත ලබා ගත හැක", "வளம் கிடைக்கிறது", "none", false),
    CodebookSituation(6, "TK", "TK-06", 710, "Resource out of service", "සම්පත අක්‍රීයයි", "வளம் செயலிழந்தது", "none", false),
    CodebookSituation(1, "SP", "SP-01", 737, "Supplies received", "සැපයුම් ලැබුණා", "பொருட்கள் கிடைத்தன", "none", false),
    CodebookSituation(2, "SP", "SP-02", 738, "Supplies short or wrong", "සැපයුම් අඩුයි හෝ වැරදියි", "பொருட்கள் குறைவு அல்லது தவறு", "none", false),
    CodebookSituation(3, "SP", "SP-03", 739, "Distribution done", "බෙදාහැරීම අවසන්", "விநியோகம் முடிந்தது", "none", false),
    CodebookSituation(4, "SP", "SP-04", 740, "Pickup point ready", "රැගෙන යාමේ ස්ථානය සූදානම්", "சேகரிப்பு இடம் தயார்", "none", false)
  )

    /**
     * Each group's value indices start at 0 and run without gaps, so a value's index is also its
     * position in the group's list. The second argument equals the number of binary digits in the
     * highest value index. For example, access ends at 3 (binary 11) and has 2, confidence ends at
     * 1 and has 1, and water_depth ends at 5 (binary 101) and has 3. Adding a value past that
     * limit, such as a fifth access value, breaks that match unless the number is raised too.
     */
    val MODIFIERS = listOf(CodebookModifierGroup("access", 2, listOf(CodebookModifierValue(0, "Open"), CodebookModifierValue(1, "Cut, detour available"), CodebookModifierValue(2, "Cut, no detour"), CodebookModifierValue(3, "Boat or air only"))), CodebookModifierGroup("trend", 2, listOf(CodebookModifierValue(0, "Getting worse"), CodebookModifierValue(1, "Stable"), CodebookModifierValue(2, "Improving"), CodebookModifierValue(3, "Unknown"))), CodebookModifierGroup("urgency", 2, listOf(CodebookModifierValue(0, "Now (life threat)"), CodebookModifierValue(1, "Within hours"), CodebookModifierValue(2, "Today"), CodebookModifierValue(3, "Can wait"))), CodebookModifierGroup("confidence", 1, listOf(CodebookModifierValue(0, "Seen myself"), CodebookModifierValue(1, "Heard from others"))), CodebookModifierGroup("water_depth", 3, listOf(CodebookModifierValue(0, "Ankle (< 0.3 m)"), CodebookModifierValue(1, "Knee (0.3–0.6 m)"), CodebookModifierValue(2, "Waist (0.6–1 m)"), CodebookModifierValue(3, "Chest (1–1.5 m)"), CodebookModifierValue(4, "Above head (1.5–3 m)"), CodebookModifierValue(5, "Roof level (> 3 m)"))), CodebookModifierGroup("started", 3, listOf(CodebookModifierValue(0, "Just now"), CodebookModifierValue(1, "Within 1 hour"), CodebookModifierValue(2, "1–6 hours ago"), CodebookModifierValue(3, "6–24 hours ago"), CodebookModifierValue(4, "1–3 days ago"), CodebookModifierValue(5, "Longer"))), CodebookModifierGroup("scale", 2, listOf(CodebookModifierValue(0, "One household"), CodebookModifierValue(1, "Several households"), CodebookModifierValue(2, "Whole village or GN"), CodebookModifierValue(3, "Wider area"))), CodebookModifierGroup("rain_now", 2, listOf(CodebookModifierValue(0, "No rain"), CodebookModifierValue(1, "Light"), CodebookModifierValue(2, "Heavy"), CodebookModifierValue(3, "Very heavy"))))
    /**
     * Count indices run 1 to 14, so no count uses index 0. Each entry pairs a lowercase key with
     * an English label.
     */
    val COUNTS = listOf(CodebookCount(1, "affected", "People affected"), CodebookCount(2, "trapped", "Trapped"), CodebookCount(3, "injured", "Injured"), CodebookCount(4, "missing", "Missing"), CodebookCount(5, "dead", "Dead"), CodebookCount(6, "households", "Households"), CodebookCount(7, "children", "Children (under 18)"), CodebookCount(8, "elderly", "Elderly (over 65)"), CodebookCount(9, "disabled", "People with disabilities"), CodebookCount(10, "pregnant", "Pregnant or nursing women"), CodebookCount(11, "displaced", "People displaced"), CodebookCount(12, "houses_destroyed", "Houses destroyed"), CodebookCount(13, "houses_damaged", "Houses damaged"), CodebookCount(14, "livestock_lost", "Livestock lost"))
    /**
     * Arguments are, in order, index (1 to 30), upper-case code, unit of quantity, English label,
     * Sinhala-script label and Tamil-script label. The unit tells how an amount is read: 3 for
     * WATER_DRINKING means three litres, while 3 for CASH means three families.
     */
    val NEEDS = listOf(CodebookNeed(1, "FOOD_COOKED", "meals", "Cooked meals", "පිසූ ආහාර", "சமைத்த உணவு"), CodebookNeed(2, "DRY_RATIONS", "kg", "Dry rations", "වියළි සලාක", "உலர் உணவு"), CodebookNeed(3, "WATER_DRINKING", "litre", "Drinking water", "පානීය ජලය", "குடிநீர்"), CodebookNeed(4, "WATER_PURIFICATION", "tablets", "Water purification tablets", "ජල පිරිසිදු කිරීමේ පෙති", "நீர் சுத்திகரிப்பு மாத்திரைகள்"), CodebookNeed(5, "MEDICINE_GENERAL", "kit", "Basic medicines", "මූලික ඖෂධ", "அடிப்படை மருந்துகள்"), CodebookNeed(6, "MEDICINE_CHRONIC", "patient", "Medicines for chronic patients", "නිදන්ගත රෝගීන් සඳහා ඖෂධ", "நாள்பட்ட நோயாளிகளுக்கான மருந்துகள்"), CodebookNeed(7, "FIRST_AID", "kit", "First aid kits", "ප්‍රථමාධාර කට්ටල", "முதலுதவிப் பெட்டிகள்"), CodebookNeed(8, "BABY_FOOD", "kg", "Baby food and milk", "ළදරු ආහාර සහ කිරි", "குழந்தை உணவு மற்றும் பால்"), CodebookNeed(9, "HYGIENE_KIT", "kit", "Hygiene kits", "සනීපාරක්ෂක කට්ටල", "சுகாதாரப் பெட்டிகள்"), CodebookNeed(10, "SANITARY_PADS", "pack", "Sanitary pads", "සනීපාරක්ෂක තුවා", "சுகாதார அணையாடைகள்"), CodebookNeed(11, "CLOTHES", "set", "Clothes", "ඇඳුම්", "உடைகள்"), CodebookNeed(12, "MATS_BLANKETS", "piece", "Mats and blankets", "පැදුරු සහ බ්ලැන්කට්", "பாய்கள் மற்றும் போர்வைகள்"), CodebookNeed(13, "TARPAULIN", "piece", "Tarpaulins and tents", "ටාපෝලින් සහ කූඩාරම්", "தார்ப்பாய் மற்றும் கூடாரங்கள்"), CodebookNeed(14, "MOSQUITO_NETS", "piece", "Mosquito nets", "මදුරු දැල්", "நுளம்பு வலைகள்"), CodebookNeed(15, "LIGHTING", "piece", "Torches, lamps, power banks", "විදුලි පන්දම්, ලාම්පු, පවර් බෑන්ක්", "டார்ச், விளக்குகள், பவர் பேங்க்"), CodebookNeed(16, "COOKING_FUEL", "cylinder", "Cooking gas or fuel", "ඉවුම් පිහුම් ගෑස් හෝ ඉන්ධන", "சமையல் எரிவாயு அல்லது எரிபொருள்"), CodebookNeed(17, "BOAT", "boat", "Boats", "බෝට්ටු", "படகுகள்"), CodebookNeed(18, "TRANSPORT", "vehicle", "Vehicles", "වාහන", "வாகனங்கள்"), CodebookNeed(19, "AMBULANCE", "vehicle", "Ambulance", "ගිලන් රථ", "ஆம்புலன்ஸ்"), CodebookNeed(20, "HEAVY_MACHINERY", "machine", "Excavator or heavy machinery", "බැකෝ හෝ බර යන්ත්‍රෝපකරණ", "அகழ்வு இயந்திரம் அல்லது கனரக இயந்திரங்கள்"), CodebookNeed(21, "GENERATOR", "unit", "Generators", "විදුලි ජනක යන්ත්‍ර", "மின் பிறப்பாக்கிகள்"), CodebookNeed(22, "WATER_BOWSER", "vehicle", "Water bowser", "ජල බවුසරය", "நீர் பவுசர்"), CodebookNeed(23, "VOLUNTEERS", "person", "Volunteers", "ස්වේච්ඡා සේවකයින්", "தன்னார்வலர்கள்"), CodebookNeed(24, "MEDICAL_TEAM", "team", "Medical team", "වෛද්‍ය කණ්ඩායම", "மருத்துவக் குழு"), CodebookNeed(25, "RESCUE_TEAM", "team", "Rescue team (navy, army, fire)", "මුදාගැනීමේ කණ්ඩායම (නාවික, යුද, ගිනිනිවන)", "மீட்புக் குழு (கடற்படை, இராணுவம், தீயணைப்பு)"), CodebookNeed(26, "HELICOPTER", "sortie", "Helicopter", "හෙලිකොප්ටර් යානය", "உலங்குவானூர்தி (ஹெலிகாப்டர்)"), CodebookNeed(27, "BODY_BAGS", "piece", "Body bags", "මෘත දේහ බෑග්", "சடலப் பைகள்"), CodebookNeed(28, "SCHOOL_SUPPLIES", "set", "School supplies", "පාසල් උපකරණ", "பாடசாலை உபகரணங்கள்"), CodebookNeed(29, "CASH", "family", "Cash assistance", "මුදල් ආධාර", "பண உதவி"), CodebookNeed(30, "FODDER", "kg", "Animal fodder", "සත්ත්ව ආහාර", "கால்நடைத் தீவனம்"))
    /**
     * Index 0, "none", is the only kind with a null number, and its text says the place is a GPS
     * point only. For the other kinds the number sits beside the kind's description. The road
     * entry's text adds an 8-bit position on top of its 10, which this list does not count. Anyone
     * reading the number must handle the null case for "none".
     */
    val PLACE_KINDS = listOf(CodebookPlaceKind(0, "none", null, "GPS point only"), CodebookPlaceKind(1, "gn", 14, "GN division"), CodebookPlaceKind(2, "road", 10, "Numbered road (+ position along it, 8 bits)"), CodebookPlaceKind(3, "bridge", 13, "Bridge"), CodebookPlaceKind(4, "river", 8, "Named river"), CodebookPlaceKind(5, "water_body", 15, "Tank, reservoir or lagoon"), CodebookPlaceKind(6, "shelter", 14, "Shelter or school (census no index)"), CodebookPlaceKind(7, "hospital", 11, "Health institution"))
    /**
     * Instruction indices run 1 to 24. Each entry carries English, Sinhala-script and Tamil-script
     * text in that order, which is the same order the need labels use. Several texts refer to "the
     * named place", "the named officer" or "the ETA", which these entries do not hold themselves.
     */
    val INSTRUCTIONS = listOf(CodebookInstruction(1, "Evacuate now to the nearest safe shelter", "වහාම ළඟම ඇති ආරක්ෂිත මධ්‍යස්ථානය වෙත ඉවත් වන්න", "உடனடியாக அருகிலுள்ள பாதுகாப்பான தங்குமிடத்திற்கு வெளியேறவும்"), CodebookInstruction(2, "Prepare to evacuate; keep a go-bag ready", "ඉවත් වීමට සූදානම් වන්න; අත්‍යවශ්‍ය බෑගයක් සූදානම්ව තබා ගන්න", "வெளியேறத் தயாராகுங்கள்; அவசரப் பையைத் தயாராக வைத்திருங்கள்"), CodebookInstruction(3, "Stay where you are; help is coming", "ඔබ සිටින ස්ථානයේම රැඳී සිටින්න; ආධාර පැමිණෙමින් පවතී", "இருக்கும் இடத்திலேயே இருங்கள்; உதவி வந்து கொண்டிருக்கிறது"), CodebookInstruction(4, "Move to higher ground", "උස් බිමකට යන්න", "உயரமான இடத்திற்குச் செல்லவும்"), CodebookInstruction(5, "Stay away from the river and canals", "ගංගා සහ ඇළ මාර්ග වලින් ඈත්ව සිටින්න", "ஆறுகள் மற்றும் கால்வாய்களை விட்டு விலகி இருங்கள்"), CodebookInstruction(6, "Stay away from slopes and cut slopes", "බෑවුම් සහ කඳු බෑවුම් වලින් ඈත්ව සිටින්න", "சரிவுகள் மற்றும் வெட்டுச் சரிவுகளை விட்டு விலகி இருங்கள்"), CodebookInstruction(7, "Do not cross flooded roads or bridges", "ජලයෙන් යටවූ මාර්ග හෝ පාලම් හරහා ගමන් නොකරන්න", "வெள்ளத்தில் மூழ்கிய வீதிகள் அல்லது பாலங்களைக் கடக்க வேண்டாம்"), CodebookInstruction(8, "Avoid this road; use the detour", "මෙම මාර්ගය මඟ හරින්න; විකල්ප මාර්ගය භාවිතා කරන්න", "இந்த வீதியைத் தவிர்க்கவும்; மாற்றுப் பாதையைப் பயன்படுத்தவும்"), CodebookInstruction(9, "Boil or treat drinking water", "පානීය ජලය උණු කර හෝ පිරිසිදු කර පානය කරන්න", "குடிநீரைக் கொதிக்க வைத்து அல்லது சுத்திகரித்துப் பயன்படுத்தவும்"), CodebookInstruction(10, "Stay away from fallen power lines", "කඩා වැටුණු විදුලි රැහැන් වලින් ඈත්ව සිටින්න", "அறுந்து விழுந்த மின் கம்பிகளை விட்டு விலகி இருங்கள்"), CodebookInstruction(11, "Tank or dam release expected downstream", "වැවෙන් හෝ වේල්ලෙන් පහළට ජලය මුදා හැරීම අපේක්ෂා කෙරේ", "குளம் அல்லது அணையிலிருந்து கீழ்நோக்கி நீர் திறக்கப்படலாம்"), CodebookInstruction(12, "Tsunami warning; move inland and to high ground now", "සුනාමි අනතුරු ඇඟවීම; වහාම රට අභ්‍යන්තරයට සහ උස් බිම් වෙත යන්න", "சுனாமி எச்சரிக்கை; உடனடியாக உள்நாட்டிற்கும் உயரமான இடத்திற்கும் செல்லவும்"), CodebookInstruction(13, "Cyclone warning; secure your house and stay indoors", "සුළි සුළං අනතුරු ඇඟවීම; ඔබේ නිවස සුරක්ෂිත කර ගෘහස්ථව රැඳී සිටින්න", "சூறாவளி எச்சரிக்கை; உங்கள் வீட்டைப் பாதுகாத்து வீட்டிற்குள் இருங்கள்"), CodebookInstruction(14, "Lightning risk; stay indoors, avoid open fields and water", "අකුණු අනතුර; ගෘහස්ථව රැඳී සිටින්න, එළිමහන් පිටි සහ ජලයෙන් වළකින්න", "மின்னல் ஆபத்து; வீட்டிற்குள் இருங்கள், திறந்த வெளிகள் மற்றும் நீரைத் தவிர்க்கவும்"), CodebookInstruction(15, "Shelter is open at the named place", "සඳහන් කළ ස්ථානයේ ආරක්ෂිත මධ්‍යස්ථානය විවෘතයි", "குறிப்பிடப்பட்ட இடத்தில் தங்குமிடம் திறந்துள்ளது"), CodebookInstruction(16, "Relief distribution at the named place and time", "සඳහන් කළ ස්ථානයේ සහ වේලාවේ සහන බෙදා හැරීම", "குறிப்பிடப்பட்ட இடத்திலும் நேரத்திலும் நிவாரண விநியோகம்"), CodebookInstruction(17, "Medical camp at the named place and time", "සඳහන් කළ ස්ථානයේ සහ වේලාවේ වෛද්‍ය කඳවුර", "குறிப்பிடப்பட்ட இடத்திலும் நேரத்திலும் மருத்துவ முகாம்"), CodebookInstruction(18, "Report missing persons to the named officer", "අතුරුදහන් වූවන් පිළිබඳව සඳහන් කළ නිලධාරියාට වාර්තා කරන්න", "காணாமல் போனவர்கள் குறித்து குறிப்பிட்ட அலுவலரிடம் தெரிவிக்கவும்"), CodebookInstruction(19, "All clear; you may return home with care", "තත්ත්වය යථා තත්ත්වයට පත්ව ඇත; ප්‍රවේශමෙන් නිවෙස් බලා යා හැක", "நிலைமை சீரானது; அவதானத்துடன் வீடு திரும்பலாம்"), CodebookInstruction(20, "Pickup confirmed; be at the pickup point at the ETA", "රැගෙන යාම තහවුරු කරන ලදී; නියමිත වේලාවට (ETA) රැගෙන යන ස්ථානයේ සිටින්න", "பிக்கப் உறுதிப்படுத்தப்பட்டது; குறிப்பிட்ட நேரத்தில் (ETA) சேகரிப்பு இடத்தில் இருக்கவும்"), CodebookInstruction(21, "Supplies dispatched; expected arrival at the ETA", "සැපයුම් පිටත් කර ඇත; නියමිත වේලාවට (ETA) ළඟා වීමට නියමිතයි", "பொருட்கள் அனுப்பப்பட்டுள்ளன; குறிப்பிட்ட நேரத்தில் (ETA) வந்து சேரும்"), CodebookInstruction(22, "Your report was received", "ඔබගේ වාර්තාව ලැබුණි", "உங்கள் அறிக்கை பெறப்பட்டது"), CodebookInstruction(23, "Your report was verified; help assigned", "ඔබගේ වාර්තාව තහවුරු කරන ලදී; සහාය යොමු කර ඇත", "உங்கள் அறிக்கை சரிபார்க்கப்பட்டது; உதவி ஒதுக்கப்பட்டுள்ளது"), CodebookInstruction(24, "Send more details when you can", "හැකි විට වැඩිදුර තොරතුරු එවන්න", "முடிந்த போது கூடுதல் விவரங்களை அனுப்பவும்"))
    /**
     * Every map from here down must stay below the lists it reads. An object's properties
     * initialise top to bottom, so a map placed above its list would find null during
     * initialisation and fail. associateBy keeps the last entry for a repeated key, so a
     * duplicated category code would silently hide the earlier category.
     */
    private val categoryByCode: Map<String, CodebookCategory> =
        CATEGORIES.associateBy { it.code.uppercase() }
    /**
     * This is keyed by the numeric index instead of the code, so one category can be found either
     * way. A repeated index keeps only the later category.
     */
    private val categoryByIndex: Map<Int, CodebookCategory> =
        CATEGORIES.associateBy { it.index }
    /**
     * A lookup with an unknown situation code returns null, not an exception.
     */
    private val situationByCode: Map<String, CodebookSituation> =
        SITUATIONS.associateBy { it.code.uppercase() }
    /**
     * This is a separate map from the one above because the wire code and the code are distinct
     * fields. Two situations sharing a wire code would leave only the later one reachable here.
     */
    private val situationByWireCode: Map<Int, CodebookSituation> =
        SITUATIONS.associateBy { it.wireCode }
    /**
     * groupBy keeps the situations in their list order within each category. A category with no
     * situations has no key here at all, so a lookup for it returns null, not an empty list.
     */
    private val situationsByCategory: Map<String, List<CodebookSituation>> =
        SITUATIONS.groupBy { it.categoryCode }
    /**
     * Instruction 0 or anything above 24 is not in the list, so it returns null.
     */
    private val instructionByIndex: Map<Int, CodebookInstruction> =
        INSTRUCTIONS.associateBy { it.index }
    /**
     * The valid need keys are 1 to 30. Index 0 is absent and returns null, unlike the modifier and
     * place-kind values, which do use 0.
     */
    private val needByIndex: Map<Int, CodebookNeed> =
        NEEDS.associateBy { it.index }
    /**
     * This is keyed by the lowercase key such as "bridge", not by the numeric index. Finding a
     * place kind from its index needs a different route than this map.
     */
    private val placeKindByKey: Map<String, CodebookPlaceKind> =
        PLACE_KINDS.associateBy { it.key }
    /**
     * This is keyed by the group name, such as "water_depth". A misspelt name returns null.
     */
    private val modifierByName: Map<String, CodebookModifierGroup> =
        MODIFIERS.associateBy { it.name }

    /** Resolves a situation by its code. Case-insensitive. */
    fun findSituation(code: String): CodebookSituation? =
        situationByCode[code.trim().uppercase()]

    /** Resolves a situation by its 10-bit wire code. */
    fun findSituationByWireCode(wireCode: Int): CodebookSituation? =
        situationByWireCode[wireCode and 0x03FF]

    /** All situations in a category. */
    fun getSituationsForCategory(catCode: String): List<CodebookSituation> =
        situationsByCategory[catCode.trim().uppercase()].orEmpty()

    /** Resolves a category by its code. Case-insensitive. */
    fun findCategory(code: String): CodebookCategory? =
        categoryByCode[code.trim().uppercase()]

    /** Resolves an instruction token by its code index. */
    fun findInstruction(index: Int): CodebookInstruction? = instructionByIndex[index]

    /** Resolves a need by its code index. */
    fun findNeed(index: Int): CodebookNeed? = needByIndex[index]

    /**
     * Resolves a code string to the 10-bit wire code.
     */
    fun resolveWireCode(code: String): Int {
        val norm = code.trim().uppercase()
        // Known situation
        findSituation(norm)?.let { return it.wireCode }
        // Fallback: parse "<category>-<number>"
        val parts = norm.split("-")
        // Input with anything other than exactly one hyphen is rejected.
        if (parts.size != 2) throw IllegalArgumentException("Unknown code: $code")
        // An unknown category prefix or a non-numeric suffix is rejected as well.
        val catIdx = categoryByCode[parts[0]]?.index
            ?: throw IllegalArgumentException("Unknown code: $code")
        val sitIdx = parts[1].toIntOrNull()
            ?: throw IllegalArgumentException("Unknown code: $code")
        // Example: category index 2 and suffix "05" give 2*32+5 = 69. A suffix above 31 spills
        // into the category bits, and the mask keeps the result within 0..1023.
        return ((catIdx * 32) + sitIdx) and 0x03FF
    }

    /**
     * Resolves a wire code back to a display code string.
     */
    fun wireCodeToDisplay(wireCode: Int): String {
        val w = wireCode and 0x03FF
        situationByWireCode[w]?.let { return it.code }
        // Reverses the packing, so 69 gives category index 2 and situation 5.
        val catIdx = w / 32
        val sitIdx = w % 32
        // A category index with no entry renders as "C" plus two digits, for example "C02".
        val catCode = categoryByIndex[catIdx]?.code ?: String.format("C%02d", catIdx)
        // The situation number is padded to two digits, so 69 shows as "<category code>-05".
        return "%s-%02d".format(catCode, sitIdx)
    }
}