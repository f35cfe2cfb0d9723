/*
 * Keeps a fixed, multilingual catalogue of reportable situations as one in-memory list, and
 * declares further lists and keyed lookup tables next to it. Each situation row holds a per-group
 * ordinal, a two-letter group code, a combined code, an integer that is unique across the list,
 * labels in English, Sinhala and Tamil, a lowercase tag and a flag. The tag is one of "none",
 * "any", "gn", "river", "road", "bridge", "water_body", "hospital" or "shelter", with "any" used
 * only by SR-01. The flag is true for exactly six rows: PD-01, PD-02 and MD-01 to MD-04.
 * Everything is private, so code outside can reach it only through the object itself. The list is
 * built eagerly, while the lateinit fields stay empty until they are assigned.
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
   * Rows are grouped by two-letter code in a fixed order, and the first argument restarts at 1 in
   * each group, so it picks out a row only together with that code. The combined code, such as
   * "MD-03", is unique on its own. The fourth argument equals 32 × block + ordinal. Blocks 0 to 15
   * run from PD through AC, then 20 to 23 hold OS, SR, TK and SP. For example, MD-03 is 32 × 1 + 3
   * = 35 and OS-01 is 32 × 20 + 1 = 641. Added rows must keep this value unique and the combined
   * code in step with the first two arguments.
   */
  private val SITUATIONS = listOf(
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

  // Lists and lookup tables assigned during the catalogue's initialisation.
  private lateinit var PLACE_KINDS: List<CodebookPlaceKind>
  /**
   * Reading any lateinit field before it is assigned throws UninitializedPropertyAccessException
   * rather than returning an empty list, so every read must come after assignment. Inside the
   * object, ::INSTRUCTIONS.isInitialized tests this without throwing. The same rule holds for
   * every lateinit field below.
   */
  private lateinit var INSTRUCTIONS: List<CodebookInstruction>
  private lateinit var NEEDS: List<CodebookNeed>
  private lateinit var COUNTS: List<CodebookCount>
  /**
   * Holds modifier groups as a list in their own order, while modifierByName below gives the same
   * kind of value by name. If both are assigned, they must describe the same set of groups for
   * results to agree.
   */
  private lateinit var MODIFIERS: List<CodebookModifierGroup>

  /**
   * Keyed by String. Map.get returns null for an absent key instead of throwing, so a code with no
   * category entry reaches the caller as null, and Kotlin makes that caller handle it. Keys are
   * matched exactly, including case.
   */
  private lateinit var categoryByCode: Map<String, CodebookCategory>
  /**
   * Keyed by Int. Dividing a situation row's fourth argument by 32 gives its block: 35 / 32 = 1
   * for MD and 641 / 32 = 20 for OS. So the situation rows fill blocks 0 to 15 and 20 to 23, and
   * 16 to 19 have no rows.
   */
  private lateinit var categoryByIndex: Map<Int, CodebookCategory>
  /**
   * Among the situation values, the combined code (for example "FL-06") is the only string that
   * differs in every row. The two-letter code repeats through a whole group, and a Map holds one
   * value per key, so a table keyed by it could keep only one row per group.
   */
  private lateinit var situationByCode: Map<String, CodebookSituation>
  /**
   * Keyed by Int. Of the situation values, only the fourth argument is an Int that is unique
   * across the list; the first argument repeats in every group. Groups sit 32 apart, so a group
   * that grew past 32 rows would clash with the next block. For example, a PD row with ordinal 33
   * would give 33, the same value as MD-01.
   */
  private lateinit var situationByWireCode: Map<Int, CodebookSituation>
  /**
   * The rows use 20 two-letter codes, with 3 rows (AC, SR) up to 14 rows (SN) each, 143 in all.
   * Each group sits together in ascending ordinal order, so filtering SITUATIONS by code keeps
   * that order. A code with no rows is simply absent, and get then returns null, not an empty
   * list.
   */
  private lateinit var situationsByCategory: Map<String, List<CodebookSituation>>
  /**
   * Unlike List.get on INSTRUCTIONS, which throws IndexOutOfBoundsException outside 0 until size,
   * Map.get here returns null for an Int with no entry. A missing or out-of-range index therefore
   * shows up as null, and keys need not be contiguous or start at zero.
   */
  private lateinit var instructionByIndex: Map<Int, CodebookInstruction>
  /**
   * Follows the same Int-keyed, null-on-miss rule as instructionByIndex. Any key can appear at
   * most once, so two needs sharing an index cannot both be held here.
   */
  private lateinit var needByIndex: Map<Int, CodebookNeed>
  /**
   * Keyed by String with exact, case-sensitive matching. The situation rows' tags are all
   * lowercase and use underscores ("water_body"). A key written any other way, such as
   * "Water_Body" or "water-body", would miss and return null.
   */
  private lateinit var placeKindByKey: Map<String, CodebookPlaceKind>
  /**
   * Keyed by String, so each name maps to one modifier group. Groups that share a name cannot both
   * be held, and a name with no group returns null from get.
   */
  private lateinit var modifierByName: Map<String, CodebookModifierGroup>

}
