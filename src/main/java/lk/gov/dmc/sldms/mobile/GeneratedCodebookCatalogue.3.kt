/*
 * Holds a fixed codebook for disaster reports and alerts: eight modifier groups, fourteen counted
 * quantities, thirty relief needs, eight place kinds and twenty-four instructions, each entry
 * keyed by a small integer index. All lists and maps are built once, on first use of the object,
 * and nothing shown here changes them afterwards. The private maps below are only views over these
 * lists and over the category and situation lists. They let a report field be resolved from its
 * index, code, wire code, key or name without scanning a list.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Builds the fixed lists of modifier groups, counts, needs, place kinds and instructions, then derives
 * the lookup maps from them and from the categories and situations.
 */
object GeneratedCodebookCatalogue {
    /**
     * Each group's value indices start at 0 and run without gaps, so a value's index is also its
     * position in the group's list. The second argument equals the number of binary digits in the
     * highest value index. For example, access ends at 3 (binary 11) and has 2, confidence ends at
     * 1 and has 1, and water_depth ends at 5 (binary 101) and has 3. Adding a value past that
     * limit, such as a fifth access value, breaks that match unless the number is raised too.
     */
    private val MODIFIERS = listOf(CodebookModifierGroup("access", 2, listOf(CodebookModifierValue(0, "Open"), CodebookModifierValue(1, "Cut, detour available"), CodebookModifierValue(2, "Cut, no detour"), CodebookModifierValue(3, "Boat or air only"))), CodebookModifierGroup("trend", 2, listOf(CodebookModifierValue(0, "Getting worse"), CodebookModifierValue(1, "Stable"), CodebookModifierValue(2, "Improving"), CodebookModifierValue(3, "Unknown"))), CodebookModifierGroup("urgency", 2, listOf(CodebookModifierValue(0, "Now (life threat)"), CodebookModifierValue(1, "Within hours"), CodebookModifierValue(2, "Today"), CodebookModifierValue(3, "Can wait"))), CodebookModifierGroup("confidence", 1, listOf(CodebookModifierValue(0, "Seen myself"), CodebookModifierValue(1, "Heard from others"))), CodebookModifierGroup("water_depth", 3, listOf(CodebookModifierValue(0, "Ankle (< 0.3 m)"), CodebookModifierValue(1, "Knee (0.3–0.6 m)"), CodebookModifierValue(2, "Waist (0.6–1 m)"), CodebookModifierValue(3, "Chest (1–1.5 m)"), CodebookModifierValue(4, "Above head (1.5–3 m)"), CodebookModifierValue(5, "Roof level (> 3 m)"))), CodebookModifierGroup("started", 3, listOf(CodebookModifierValue(0, "Just now"), CodebookModifierValue(1, "Within 1 hour"), CodebookModifierValue(2, "1–6 hours ago"), CodebookModifierValue(3, "6–24 hours ago"), CodebookModifierValue(4, "1–3 days ago"), CodebookModifierValue(5, "Longer"))), CodebookModifierGroup("scale", 2, listOf(CodebookModifierValue(0, "One household"), CodebookModifierValue(1, "Several households"), CodebookModifierValue(2, "Whole village or GN"), CodebookModifierValue(3, "Wider area"))), CodebookModifierGroup("rain_now", 2, listOf(CodebookModifierValue(0, "No rain"), CodebookModifierValue(1, "Light"), CodebookModifierValue(2, "Heavy"), CodebookModifierValue(3, "Very heavy"))))
    /**
     * Count indices run 1 to 14, so no count uses index 0. Each entry pairs a lowercase key with
     * an English label.
     */
    private val COUNTS = listOf(CodebookCount(1, "affected", "People affected"), CodebookCount(2, "trapped", "Trapped"), CodebookCount(3, "injured", "Injured"), CodebookCount(4, "missing", "Missing"), CodebookCount(5, "dead", "Dead"), CodebookCount(6, "households", "Households"), CodebookCount(7, "children", "Children (under 18)"), CodebookCount(8, "elderly", "Elderly (over 65)"), CodebookCount(9, "disabled", "People with disabilities"), CodebookCount(10, "pregnant", "Pregnant or nursing women"), CodebookCount(11, "displaced", "People displaced"), CodebookCount(12, "houses_destroyed", "Houses destroyed"), CodebookCount(13, "houses_damaged", "Houses damaged"), CodebookCount(14, "livestock_lost", "Livestock lost"))
    /**
     * Arguments are, in order, index (1 to 30), upper-case code, unit of quantity, English label,
     * Sinhala-script label and Tamil-script label. The unit tells how an amount is read: 3 for
     * WATER_DRINKING means three litres, while 3 for CASH means three families.
     */
    private val NEEDS = listOf(CodebookNeed(1, "FOOD_COOKED", "meals", "Cooked meals", "පිසූ ආහාර", "சமைத்த உணவு"), CodebookNeed(2, "DRY_RATIONS", "kg", "Dry rations", "වියළි සලාක", "உலர் உணவு"), CodebookNeed(3, "WATER_DRINKING", "litre", "Drinking water", "පානීය ජලය", "குடிநீர்"), CodebookNeed(4, "WATER_PURIFICATION", "tablets", "Water purification tablets", "ජල පිරිසිදු කිරීමේ පෙති", "நீர் சுத்திகரிப்பு மாத்திரைகள்"), CodebookNeed(5, "MEDICINE_GENERAL", "kit", "Basic medicines", "මූලික ඖෂධ", "அடிப்படை மருந்துகள்"), CodebookNeed(6, "MEDICINE_CHRONIC", "patient", "Medicines for chronic patients", "නිදන්ගත රෝගීන් සඳහා ඖෂධ", "நாள்பட்ட நோயாளிகளுக்கான மருந்துகள்"), CodebookNeed(7, "FIRST_AID", "kit", "First aid kits", "ප්‍රථමාධාර කට්ටල", "முதலுதவிப் பெட்டிகள்"), CodebookNeed(8, "BABY_FOOD", "kg", "Baby food and milk", "ළදරු ආහාර සහ කිරි", "குழந்தை உணவு மற்றும் பால்"), CodebookNeed(9, "HYGIENE_KIT", "kit", "Hygiene kits", "සනීපාරක්ෂක කට්ටල", "சுகாதாரப் பெட்டிகள்"), CodebookNeed(10, "SANITARY_PADS", "pack", "Sanitary pads", "සනීපාරක්ෂක තුවා", "சுகாதார அணையாடைகள்"), CodebookNeed(11, "CLOTHES", "set", "Clothes", "ඇඳුම්", "உடைகள்"), CodebookNeed(12, "MATS_BLANKETS", "piece", "Mats and blankets", "පැදුරු සහ බ්ලැන්කට්", "பாய்கள் மற்றும் போர்வைகள்"), CodebookNeed(13, "TARPAULIN", "piece", "Tarpaulins and tents", "ටාපෝලින් සහ කූඩාරම්", "தார்ப்பாய் மற்றும் கூடாரங்கள்"), CodebookNeed(14, "MOSQUITO_NETS", "piece", "Mosquito nets", "මදුරු දැල්", "நுளம்பு வலைகள்"), CodebookNeed(15, "LIGHTING", "piece", "Torches, lamps, power banks", "විදුලි පන්දම්, ලාම්පු, පවර් බෑන්ක්", "டார்ச், விளக்குகள், பவர் பேங்க்"), CodebookNeed(16, "COOKING_FUEL", "cylinder", "Cooking gas or fuel", "ඉවුම් පිහුම් ගෑස් හෝ ඉන්ධන", "சமையல் எரிவாயு அல்லது எரிபொருள்"), CodebookNeed(17, "BOAT", "boat", "Boats", "බෝට්ටු", "படகுகள்"), CodebookNeed(18, "TRANSPORT", "vehicle", "Vehicles", "වාහන", "வாகனங்கள்"), CodebookNeed(19, "AMBULANCE", "vehicle", "Ambulance", "ගිලන් රථ", "ஆம்புலன்ஸ்"), CodebookNeed(20, "HEAVY_MACHINERY", "machine", "Excavator or heavy machinery", "බැකෝ හෝ බර යන්ත්‍රෝපකරණ", "அகழ்வு இயந்திரம் அல்லது கனரக இயந்திரங்கள்"), CodebookNeed(21, "GENERATOR", "unit", "Generators", "විදුලි ජනක යන්ත්‍ර", "மின் பிறப்பாக்கிகள்"), CodebookNeed(22, "WATER_BOWSER", "vehicle", "Water bowser", "ජල බවුසරය", "நீர் பவுசர்"), CodebookNeed(23, "VOLUNTEERS", "person", "Volunteers", "ස්වේච්ඡා සේවකයින්", "தன்னார்வலர்கள்"), CodebookNeed(24, "MEDICAL_TEAM", "team", "Medical team", "වෛද්‍ය කණ්ඩායම", "மருத்துவக் குழு"), CodebookNeed(25, "RESCUE_TEAM", "team", "Rescue team (navy, army, fire)", "මුදාගැනීමේ කණ්ඩායම (නාවික, යුද, ගිනිනිවන)", "மீட்புக் குழு (கடற்படை, இராணுவம், தீயணைப்பு)"), CodebookNeed(26, "HELICOPTER", "sortie", "Helicopter", "හෙලිකොප්ටර් යානය", "உலங்குவானூர்தி (ஹெலிகாப்டர்)"), CodebookNeed(27, "BODY_BAGS", "piece", "Body bags", "මෘත දේහ බෑග්", "சடலப் பைகள்"), CodebookNeed(28, "SCHOOL_SUPPLIES", "set", "School supplies", "පාසල් උපකරණ", "பாடசாலை உபகரணங்கள்"), CodebookNeed(29, "CASH", "family", "Cash assistance", "මුදල් ආධාර", "பண உதவி"), CodebookNeed(30, "FODDER", "kg", "Animal fodder", "සත්ත්ව ආහාර", "கால்நடைத் தீவனம்"))
    /**
     * Index 0, "none", is the only kind with a null number, and its text says the place is a GPS
     * point only. For the other kinds the number sits beside the kind's description. The road
     * entry's text adds an 8-bit position on top of its 10, which this list does not count. Anyone
     * reading the number must handle the null case for "none".
     */
    private val PLACE_KINDS = listOf(CodebookPlaceKind(0, "none", null, "GPS point only"), CodebookPlaceKind(1, "gn", 14, "GN division"), CodebookPlaceKind(2, "road", 10, "Numbered road (+ position along it, 8 bits)"), CodebookPlaceKind(3, "bridge", 13, "Bridge"), CodebookPlaceKind(4, "river", 8, "Named river"), CodebookPlaceKind(5, "water_body", 15, "Tank, reservoir or lagoon"), CodebookPlaceKind(6, "shelter", 14, "Shelter or school (census no index)"), CodebookPlaceKind(7, "hospital", 11, "Health institution"))
    /**
     * Instruction indices run 1 to 24. Each entry carries English, Sinhala-script and Tamil-script
     * text in that order, which is the same order the need labels use. Several texts refer to "the
     * named place", "the named officer" or "the ETA", which these entries do not hold themselves.
     */
    private val INSTRUCTIONS = listOf(CodebookInstruction(1, "Evacuate now to the nearest safe shelter", "වහාම ළඟම ඇති ආරක්ෂිත මධ්‍යස්ථානය වෙත ඉවත් වන්න", "உடனடியாக அருகிலுள்ள பாதுகாப்பான தங்குமிடத்திற்கு வெளியேறவும்"), CodebookInstruction(2, "Prepare to evacuate; keep a go-bag ready", "ඉවත් වීමට සූදානම් වන්න; අත්‍යවශ්‍ය බෑගයක් සූදානම්ව තබා ගන්න", "வெளியேறத் தயாராகுங்கள்; அவசரப் பையைத் தயாராக வைத்திருங்கள்"), CodebookInstruction(3, "Stay where you are; help is coming", "ඔබ සිටින ස්ථානයේම රැඳී සිටින්න; ආධාර පැමිණෙමින් පවතී", "இருக்கும் இடத்திலேயே இருங்கள்; உதவி வந்து கொண்டிருக்கிறது"), CodebookInstruction(4, "Move to higher ground", "උස් බිමකට යන්න", "உயரமான இடத்திற்குச் செல்லவும்"), CodebookInstruction(5, "Stay away from the river and canals", "ගංගා සහ ඇළ මාර්ග වලින් ඈත්ව සිටින්න", "ஆறுகள் மற்றும் கால்வாய்களை விட்டு விலகி இருங்கள்"), CodebookInstruction(6, "Stay away from slopes and cut slopes", "බෑවුම් සහ කඳු බෑවුම් වලින් ඈත්ව සිටින්න", "சரிவுகள் மற்றும் வெட்டுச் சரிவுகளை விட்டு விலகி இருங்கள்"), CodebookInstruction(7, "Do not cross flooded roads or bridges", "ජලයෙන් යටවූ මාර්ග හෝ පාලම් හරහා ගමන් නොකරන්න", "வெள்ளத்தில் மூழ்கிய வீதிகள் அல்லது பாலங்களைக் கடக்க வேண்டாம்"), CodebookInstruction(8, "Avoid this road; use the detour", "මෙම මාර්ගය මඟ හරින්න; විකල්ප මාර්ගය භාවිතා කරන්න", "இந்த வீதியைத் தவிர்க்கவும்; மாற்றுப் பாதையைப் பயன்படுத்தவும்"), CodebookInstruction(9, "Boil or treat drinking water", "පානීය ජලය උණු කර හෝ පිරිසිදු කර පානය කරන්න", "குடிநீரைக் கொதிக்க வைத்து அல்லது சுத்திகரித்துப் பயன்படுத்தவும்"), CodebookInstruction(10, "Stay away from fallen power lines", "කඩා වැටුණු විදුලි රැහැන් වලින් ඈත්ව සිටින්න", "அறுந்து விழுந்த மின் கம்பிகளை விட்டு விலகி இருங்கள்"), CodebookInstruction(11, "Tank or dam release expected downstream", "වැවෙන් හෝ වේල්ලෙන් පහළට ජලය මුදා හැරීම අපේක්ෂා කෙරේ", "குளம் அல்லது அணையிலிருந்து கீழ்நோக்கி நீர் திறக்கப்படலாம்"), CodebookInstruction(12, "Tsunami warning; move inland and to high ground now", "සුනාමි අනතුරු ඇඟවීම; වහාම රට අභ්‍යන්තරයට සහ උස් බිම් වෙත යන්න", "சுனாமி எச்சரிக்கை; உடனடியாக உள்நாட்டிற்கும் உயரமான இடத்திற்கும் செல்லவும்"), CodebookInstruction(13, "Cyclone warning; secure your house and stay indoors", "සුළි සුළං අනතුරු ඇඟවීම; ඔබේ නිවස සුරක්ෂිත කර ගෘහස්ථව රැඳී සිටින්න", "சூறாவளி எச்சரிக்கை; உங்கள் வீட்டைப் பாதுகாத்து வீட்டிற்குள் இருங்கள்"), CodebookInstruction(14, "Lightning risk; stay indoors, avoid open fields and water", "අකුණු අනතුර; ගෘහස්ථව රැඳී සිටින්න, එළිමහන් පිටි සහ ජලයෙන් වළකින්න", "மின்னல் ஆபத்து; வீட்டிற்குள் இருங்கள், திறந்த வெளிகள் மற்றும் நீரைத் தவிர்க்கவும்"), CodebookInstruction(15, "Shelter is open at the named place", "සඳහන් කළ ස්ථානයේ ආරක්ෂිත මධ්‍යස්ථානය විවෘතයි", "குறிப்பிடப்பட்ட இடத்தில் தங்குமிடம் திறந்துள்ளது"), CodebookInstruction(16, "Relief distribution at the named place and time", "සඳහන් කළ ස්ථානයේ සහ වේලාවේ සහන බෙදා හැරීම", "குறிப்பிடப்பட்ட இடத்திலும் நேரத்திலும் நிவாரண விநியோகம்"), CodebookInstruction(17, "Medical camp at the named place and time", "සඳහන් කළ ස්ථානයේ සහ වේලාවේ වෛද්‍ය කඳවුර", "குறிப்பிடப்பட்ட இடத்திலும் நேரத்திலும் மருத்துவ முகாம்"), CodebookInstruction(18, "Report missing persons to the named officer", "අතුරුදහන් වූවන් පිළිබඳව සඳහන් කළ නිලධාරියාට වාර්තා කරන්න", "காணாமல் போனவர்கள் குறித்து குறிப்பிட்ட அலுவலரிடம் தெரிவிக்கவும்"), CodebookInstruction(19, "All clear; you may return home with care", "තත්ත්වය යථා තත්ත්වයට පත්ව ඇත; ප්‍රවේශමෙන් නිවෙස් බලා යා හැක", "நிலைமை சீரானது; அவதானத்துடன் வீடு திரும்பலாம்"), CodebookInstruction(20, "Pickup confirmed; be at the pickup point at the ETA", "රැගෙන යාම තහවුරු කරන ලදී; නියමිත වේලාවට (ETA) රැගෙන යන ස්ථානයේ සිටින්න", "பிக்கப் உறுதிப்படுத்தப்பட்டது; குறிப்பிட்ட நேரத்தில் (ETA) சேகரிப்பு இடத்தில் இருக்கவும்"), CodebookInstruction(21, "Supplies dispatched; expected arrival at the ETA", "සැපයුම් පිටත් කර ඇත; නියමිත වේලාවට (ETA) ළඟා වීමට නියමිතයි", "பொருட்கள் அனுப்பப்பட்டுள்ளன; குறிப்பிட்ட நேரத்தில் (ETA) வந்து சேரும்"), CodebookInstruction(22, "Your report was received", "ඔබගේ වාර්තාව ලැබුණි", "உங்கள் அறிக்கை பெறப்பட்டது"), CodebookInstruction(23, "Your report was verified; help assigned", "ඔබගේ වාර්තාව තහවුරු කරන ලදී; සහාය යොමු කර ඇත", "உங்கள் அறிக்கை சரிபார்க்கப்பட்டது; உதவி ஒதுக்கப்பட்டுள்ளது"), CodebookInstruction(24, "Send more details when you can", "හැකි විට වැඩිදුර තොරතුරු එවන්න", "முடிந்த போது கூடுதல் விவரங்களை அனுப்பவும்"))
    /**
     * Every map from here down must stay below the lists it reads. An object's properties
     * initialise top to bottom, so a map placed above its list would find null during
     * initialisation and fail. associateBy keeps the last entry for a repeated key, so a
     * duplicated category code would silently hide the earlier category.
     */
    private val categoryByCode = CATEGORIES.associateBy { it.code }
    /**
     * This is keyed by the numeric index instead of the code, so one category can be found either
     * way. A repeated index keeps only the later category.
     */
    private val categoryByIndex = CATEGORIES.associateBy { it.index }
    /**
     * A lookup with an unknown situation code returns null, not an exception.
     */
    private val situationByCode = SITUATIONS.associateBy { it.code }
    /**
     * This is a separate map from the one above because the wire code and the code are distinct
     * fields. Two situations sharing a wire code would leave only the later one reachable here.
     */
    private val situationByWireCode = SITUATIONS.associateBy { it.wireCode }
    /**
     * groupBy keeps the situations in their list order within each category. A category with no
     * situations has no key here at all, so a lookup for it returns null, not an empty list.
     */
    private val situationsByCategory = SITUATIONS.groupBy { it.categoryCode }
    /**
     * Instruction 0 or anything above 24 is not in the list, so it returns null.
     */
    private val instructionByIndex = INSTRUCTIONS.associateBy { it.index }
    /**
     * The valid need keys are 1 to 30. Index 0 is absent and returns null, unlike the modifier and
     * place-kind values, which do use 0.
     */
    private val needByIndex = NEEDS.associateBy { it.index }
    /**
     * This is keyed by the lowercase key such as "bridge", not by the numeric index. Finding a
     * place kind from its index needs a different route than this map.
     */
    private val placeKindByKey = PLACE_KINDS.associateBy { it.key }
    /**
     * This is keyed by the group name, such as "water_depth". A misspelt name returns null.
     */
    private val modifierByName = MODIFIERS.associateBy { it.name }
}
