/*
 * Builds a fixed, read-only hierarchy over GeneratedCodebookCatalogue: five incident domains that
 * group two-letter category codes, five aid clusters that group need indices, and modifier and
 * impact-count specs that get Sinhala and Tamil titles from local tables with an English fallback.
 * Resolver functions turn loose input into catalogue entries and mostly fall back to a default
 * instead of returning null. That input can be a code, a dashed or packed situation code, a legacy
 * alias, a localized title or a keyword. The formatters chain these resolvers, for example
 * toCategoryCode then domainForCategory then the title helpers, and join the parts with " › ".
 * searchCatalog walks domains, then categories, then situations, and returns the hits in DOMAINS
 * order.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Incident domains, aid clusters, modifiers and impact counts built over the generated codebook catalogue,
 * with resolvers for legacy aliases, codes and localized titles.
 */
object CodebookHierarchy {

    /**
     * officerOnly keeps a domain out of CITIZEN_DOMAINS, and out of searchCatalog when
     * includeOfficerDomains is false.
     */
    data class IncidentDomain(
        val id: String,
        val icon: String,
        val titleEn: String,
        val titleSi: String,
        val titleTa: String,
        val categoryCodes: List<String>,
        val officerOnly: Boolean = false,
    ) {
        /**
         * The language tag is trimmed and lowercased, so " SI " selects Sinhala. Every other
         * value, including unknown tags, yields the English title.
         */
        fun title(lang: String = "en"): String = when (lang.trim().lowercase()) {
            "si" -> titleSi
            "ta" -> titleTa
            else -> titleEn
        }

        /**
         * This is recomputed from the catalogue on every access. Codes the catalogue does not know
         * are dropped silently, and the order follows categoryCodes.
         */
        val categories: List<CodebookCategory>
            get() = categoryCodes.mapNotNull { GeneratedCodebookCatalogue.findCategory(it) }

        /**
         * This is recomputed on every access. It flattens the situations of each category in
         * categoryCodes order.
         */
        val situations: List<CodebookSituation>
            get() = categoryCodes.flatMap { GeneratedCodebookCatalogue.getSituationsForCategory(it) }
    }

    /**
     * needIndices are looked up with GeneratedCodebookCatalogue.findNeed, and clusterForNeed
     * matches them against CodebookNeed.index.
     */
    data class AidCluster(
        val id: String,
        val icon: String,
        val titleEn: String,
        val titleSi: String,
        val titleTa: String,
        val needIndices: List<Int>,
    ) {
        /**
         * This uses the same language rule as IncidentDomain.title: only "si" and "ta" switch away
         * from English.
         */
        fun title(lang: String = "en"): String = when (lang.trim().lowercase()) {
            "si" -> titleSi
            "ta" -> titleTa
            else -> titleEn
        }

        /**
         * Indices that findNeed cannot resolve are dropped, so a cluster can show fewer needs than
         * it lists.
         */
        val needs: List<CodebookNeed>
            get() = needIndices.mapNotNull { GeneratedCodebookCatalogue.findNeed(it) }
    }

    /**
     * There is one spec per catalogue modifier group, built in MODIFIERS below. The bits and
     * values are taken from the group unchanged.
     */
    data class ModifierSpec(
        val code: String,
        val name: String,
        val bits: Int,
        val titleEn: String,
        val titleSi: String,
        val titleTa: String,
        val values: List<CodebookModifierValue>,
    ) {
        /**
         * This uses the same language rule as the other title helpers: anything other than "si" or
         * "ta" gives English.
         */
        fun title(lang: String = "en"): String = when (lang.trim().lowercase()) {
            "si" -> titleSi
            "ta" -> titleTa
            else -> titleEn
        }
    }

    /**
     * code is the zero-padded display form of id, and key selects the Sinhala and Tamil titles in
     * countTranslations.
     */
    data class ImpactCountSpec(
        val code: String,
        val id: Int,
        val key: String,
        val titleEn: String,
        val titleSi: String,
        val titleTa: String,
    ) {
        /**
         * This uses the same language rule as the other title helpers. The Sinhala and Tamil
         * titles may already hold the English fallback.
         */
        fun title(lang: String = "en"): String = when (lang.trim().lowercase()) {
            "si" -> titleSi
            "ta" -> titleTa
            else -> titleEn
        }
    }

    /**
     * matchingSituations holds every situation of the category when the domain or the category
     * itself matched. It holds only the situations that matched when the hit came from situation
     * text.
     */
    data class CatalogSearchHit(
        val domain: IncidentDomain,
        val category: CodebookCategory,
        val matchingSituations: List<CodebookSituation>,
    )

    /**
     * Order matters here. domainForCategory takes the first domain that lists a code and falls
     * back to DOMAINS[1] (WEATHER_LAND). Reordering the list, or listing a code twice, changes
     * those results.
     */
    val DOMAINS: List<IncidentDomain> = listOf(
        IncidentDomain(
            id = "LIFE_SAFETY",
            icon = "🚨",
            titleEn = "Life Safety & Medical",
            titleSi = "ජීවිත ආරක්ෂාව සහ වෛද්‍ය",
            titleTa = "உயிர் பாதுகாப்பு மற்றும் மருத்துவம்",
            categoryCodes = listOf("PD", "MD", "EP"),
        ),
        IncidentDomain(
            id = "WEATHER_LAND",
            icon = "🌊",
            titleEn = "Weather, Water & Land",
            titleSi = "කාලගුණය, ජලය සහ භූමිය",
            titleTa = "வானிலை, நீர் மற்றும் நிலம்",
            categoryCodes = listOf("FL", "LS", "WX", "CO", "DR"),
        ),
        IncidentDomain(
            id = "INFRA_FIRE",
            icon = "🔥",
            titleEn = "Infrastructure, Fire & Structures",
            titleSi = "යටිතල පහසුකම්, ගිනි සහ ගොඩනැගිලි",
            titleTa = "உள்கட்டமைப்பு, தீ மற்றும் கட்டடங்கள்",
            categoryCodes = listOf("RB", "UT", "BD", "FH"),
        ),
        IncidentDomain(
            id = "SHELTER_COMMUNITY",
            icon = "⛺",
            titleEn = "Shelter, Wildlife & Community",
            titleSi = "නවාතැන්, වනජීවී සහ ප්‍රජා ආරක්ෂාව",
            titleTa = "தங்குமிடம், வனவிலங்கு மற்றும் சமூகம்",
            categoryCodes = listOf("SN", "AN", "SC", "AC"),
        ),
        IncidentDomain(
            id = "FIELD_OPS",
            icon = "🛡️",
            titleEn = "Responder & Field Operations",
            titleSi = "නිලධාරී සහ ප්‍රතිචාර මෙහෙයුම්",
            titleTa = "அலுவலர் மற்றும் மீட்பு நடவடிக்கைகள்",
            categoryCodes = listOf("OS", "SR", "TK", "SP"),
            officerOnly = true,
        ),
    )

    /**
     * Together the clusters list each index from 1 to 30 exactly once. clusterForNeed sends any
     * other index to AID_CLUSTERS[0] (WATER_FOOD), so the first entry is also the fallback.
     */
    val AID_CLUSTERS: List<AidCluster> = listOf(
        AidCluster(
            id = "WATER_FOOD",
            icon = "🍲",
            titleEn = "Water, Food & Nutrition",
            titleSi = "ජලය, ආහාර සහ පෝෂණය",
            titleTa = "நீர், உணவு மற்றும் போषणம்",
            needIndices = listOf(1, 2, 3, 4, 8, 30),
        ),
        AidCluster(
            id = "MEDICAL_CARE",
            icon = "💊",
            titleEn = "Medical & Maternal Care",
            titleSi = "වෛද්‍ය සහ මාතෘ සත්කාර",
            titleTa = "மருத்துவம் மற்றும் மகப்பேறு பராமரிப்பு",
            needIndices = listOf(5, 6, 7, 19, 24, 27),
        ),
        AidCluster(
            id = "SHELTER_CLOTHING",
            icon = "⛺",
            titleEn = "Shelter, Bedding & Clothing",
            titleSi = "නවාතැන්, ඇඳ ඇතිරිලි සහ ඇඳුම්",
            titleTa = "தங்குமிடம், படுக்கை மற்றும் உடைகள்",
            needIndices = listOf(11, 12, 13, 14, 28, 29),
        ),
        AidCluster(
            id = "WASH_UTILITIES",
            icon = "💧",
            titleEn = "Sanitation & Utilities",
            titleSi = "සනීපාරක්ෂාව සහ උපයෝගිතා",
            titleTa = "சுகாதாரம் மற்றும் பயன்பாடுகள்",
            needIndices = listOf(9, 10, 15, 16, 21, 22),
        ),
        AidCluster(
            id = "EVAC_RESCUE",
            icon = "🚤",
            titleEn = "Evacuation & Rescue",
            titleSi = "ඉවත් කිරීම, මුදාගැනීම සහ ප්‍රවේශය",
            titleTa = "வெளியேற்றம், மீட்பு மற்றும் அணுகல்",
            needIndices = listOf(17, 18, 20, 23, 25, 26),
        ),
    )

    /**
     * This is keyed by the catalogue modifier group name, and each Triple is (English, Sinhala,
     * Tamil). A group name missing here uses the raw name for all three titles.
     */
    private val modifierTranslations: Map<String, Triple<String, String, String>> = mapOf(
        "access" to Triple(
            "Site Access",
            "ස්ථානයට ප්‍රවේශය",
            "இடத்திற்கான அணுகல்",
        ),
        "trend" to Triple(
            "Hazard Trend",
            "අනතුරේ ප්‍රවණතාව",
            "அபாயப் போக்கு",
        ),
        "urgency" to Triple(
            "Time Urgency",
            "හදිසිභාවය",
            "நேர அவசரம்",
        ),
        "confidence" to Triple(
            "Observation Source",
            "නිරීක්ෂණ මූලාශ්‍රය",
            "தகவல் மூலம்",
        ),
        "water_depth" to Triple(
            "Water Depth",
            "ජල මට්ටමේ ගැඹුර",
            "நீரின் ஆழம்",
        ),
        "started" to Triple(
            "Onset Time",
            "ආරම්භ වූ වේලාව",
            "தொடங்கிய நேரம்",
        ),
        "scale" to Triple(
            "Impact Scale",
            "බලපෑමේ පරිමාණය",
            "பாதிப்பின் அளவு",
        ),
        "rain_now" to Triple(
            "Current Rainfall",
            "දැන් පවතින වැසි",
            "தற்போதைய மழை",
        ),
    )

    /**
     * The code depends on position: the first catalogue group becomes "M1", the second "M2", and
     * so on. Reordering the catalogue's MODIFIERS renumbers every code.
     */
    val MODIFIERS: List<ModifierSpec> = GeneratedCodebookCatalogue.MODIFIERS.mapIndexed { i, group ->
        ModifierSpec(
            code = "M${i + 1}",
            name = group.name,
            bits = group.bits,
            titleEn = modifierTranslations[group.name]?.first ?: group.name,
            titleSi = modifierTranslations[group.name]?.second ?: group.name,
            titleTa = modifierTranslations[group.name]?.third ?: group.name,
            values = group.values,
        )
    }

    /**
     * Each Pair is (Sinhala, Tamil). The English title always comes from the catalogue count
     * itself.
     */
    private val countTranslations: Map<String, Pair<String, String>> = mapOf(
        "affected" to (
            "බලපෑමට ලක්වූ පුද්ගලයින්" to "பாதிக்கப்பட்டவர்கள்"
            ),
        "trapped" to (
            "සිරවී සිටින පුද්ගලයින්" to "சிக்கியுள்ளவர்கள்"
            ),
        "injured" to (
            "තුවාල ලැබූවන්" to "காயமடைந்தவர்கள்"
            ),
        "missing" to (
            "අතුරුදන් වූවන්" to "காணாமல் போனவர்கள்"
            ),
        "dead" to (
            "මියගිය පුද්ගලයින්" to "இறந்தவர்கள்"
            ),
        "households" to (
            "පවුල් / නිවාස ඒකක" to "குடும்பங்கள்"
            ),
        "children" to (
            "ළමුන් (අවුරුදු 18ට අඩු)" to "குழந்தைகள் (18 வயதுக்குட்பட்டோர்)"
            ),
        "elderly" to (
            "වැඩිහිටියන් (අවුරුදු 65ට වැඩි)" to "முதியவர்கள் (65 வயதுக்கு மேற்பட்டோர்)"
            ),
        "disabled" to (
            "ආබාධ සහිත පුද්ගලයින්" to "மாற்றுத்திறனாளிகள்"
            ),
        "pregnant" to (
            "ගර්භණී හෝ කිරි දෙන මව්වරුන්" to "கர்ப்பிணி அல்லது பாலூட்டும் தாய்மார்கள்"
            ),
        "displaced" to (
            "අවතැන් වූ පුද්ගලයින්" to "இடம்பெயர்ந்தவர்கள்"
            ),
        "houses_destroyed" to (
            "පූර්ණ හානි වූ නිවාස" to "முழுமையாக சேதமடைந்த வீடுகள்"
            ),
        "houses_damaged" to (
            "අර්ධ හානි වූ නිවාස" to "பகுதியளவில் சேதமடைந்த வீடுகள்"
            ),
        "livestock_lost" to (
            "අහිමි වූ සත්ත්ව සම්පත්" to "இழந்த கால்நடைகள்"
            ),
    )

    /**
     * "C%02d" pads to two digits: id 3 gives "C03" and id 12 gives "C12". A key not found in
     * countTranslations falls back to the English title for both languages.
     */
    val IMPACT_COUNTS: List<ImpactCountSpec> = GeneratedCodebookCatalogue.COUNTS.map { cnt ->
        ImpactCountSpec(
            code = "C%02d".format(cnt.id),
            id = cnt.id,
            key = cnt.key,
            titleEn = cnt.titleEn,
            titleSi = countTranslations[cnt.key]?.first ?: cnt.titleEn,
            titleTa = countTranslations[cnt.key]?.second ?: cnt.titleEn,
        )
    }

    /**
     * Several aliases share a code, such as MEDICAL_SOS and MEDICAL for MD, or TRAPPED and
     * PEOPLE_DANGER for PD. This table therefore cannot be inverted, which is why
     * categoryCodeToLegacy exists separately.
     */
    private val legacyToCategoryCode = mapOf(
        "FLOOD" to "FL",
        "LANDSLIDE" to "LS",
        "ROAD_BLOCKED" to "RB",
        "POWER_UTILITY" to "UT",
        "MEDICAL_SOS" to "MD",
        "SHELTER_RELIEF" to "SN",
        "MEDICAL" to "MD",
        "TRAPPED" to "PD",
        "PEOPLE_DANGER" to "PD",
        "FIRE" to "FH",
        "FIRE_HAZARD" to "FH",
        "WEATHER" to "WX",
        "STORM" to "WX",
        "COAST" to "CO",
        "DROUGHT" to "DR",
        "BUILDING" to "BD",
        "ANIMALS" to "AN",
        "EPIDEMIC" to "EP",
        "SECURITY" to "SC",
        "ALL_CLEAR" to "AC",
        "OFFICER_STATUS" to "OS",
        "SITREP" to "SR",
        "TASK_STATUS" to "TK",
        "SUPPLIES" to "SP",
    )

    /**
     * The reverse table covers only six codes, so toLegacyCategoryAlias returns the bare code for
     * the rest. For example, "MEDICAL" goes to "MD" and comes back as "MEDICAL_SOS".
     */
    private val categoryCodeToLegacy = mapOf(
        "FL" to "FLOOD",
        "LS" to "LANDSLIDE",
        "RB" to "ROAD_BLOCKED",
        "UT" to "POWER_UTILITY",
        "MD" to "MEDICAL_SOS",
        "SN" to "SHELTER_RELIEF",
    )

    /**
     * A new filtered list is built on each access, so this excludes FIELD_OPS and any other
     * officerOnly domain.
     */
    val CITIZEN_DOMAINS: List<IncidentDomain>
        get() = DOMAINS.filter { !it.officerOnly }

    /**
     * first() throws if no domain has this id. DOMAINS as declared contains it.
     */
    val FIELD_OPS_DOMAIN: IncidentDomain
        get() = DOMAINS.first { it.id == "FIELD_OPS" }

    /**
     * Resolution runs in this order: catalogue code, legacy alias, prefix of a dashed situation
     * code, prefix of a packed situation code, localized title, and finally "FL". Unknown input
     * therefore becomes flood, and callers cannot tell it apart from a real match.
     */
    fun toCategoryCode(categoryOrAlias: String): String {
        val cleaned = categoryOrAlias.trim().uppercase()
        if (cleaned.isEmpty()) return "FL"
        // The uppercased input is tried as a category code before anything else, so "fl" resolves
        // directly.
        GeneratedCodebookCatalogue.findCategory(cleaned)?.let { return it.code }
        legacyToCategoryCode[cleaned]?.let { return it }
        // For input like "LS-03", the first two characters are tried as a category. Only the dash
        // at index 2 is checked, not the rest of the string.
        if (cleaned.length >= 4 && cleaned[2] == '-') {
            val prefix = cleaned.substring(0, 2)
            GeneratedCodebookCatalogue.findCategory(prefix)?.let { return it.code }
        }
        // Packed situation codes such as "FL1" or "FL12"
        if (cleaned.length in 3..4 && cleaned.substring(0, 2).all { it.isLetter() } &&
            cleaned.substring(2).all { it.isDigit() }
        ) {
            val prefix = cleaned.substring(0, 2)
            GeneratedCodebookCatalogue.findCategory(prefix)?.let { return it.code }
        }
        // Titles are compared against the original trimmed text rather than the uppercased form.
        // English matches ignore case, while Sinhala and Tamil must match exactly.
        val byTitle = GeneratedCodebookCatalogue.CATEGORIES.firstOrNull { cat ->
            cat.titleEn.equals(categoryOrAlias.trim(), ignoreCase = true) ||
                cat.titleSi == categoryOrAlias.trim() ||
                cat.titleTa == categoryOrAlias.trim()
        }
        byTitle?.let { return it.code }
        return "FL"
    }

    /**
     * This first resolves to a catalogue code, then prefers the old alias when one exists. "flood"
     * gives "FLOOD", while "WX" stays "WX".
     */
    fun toLegacyCategoryAlias(categoryOrCode: String): String {
        val code = toCategoryCode(categoryOrCode)
        return categoryCodeToLegacy[code] ?: code
    }

    /**
     * The canonical form is two letters, a dash and two digits. "fl-3" and "FL3" both become
     * "FL-03", but a candidate is returned only if the catalogue has it. Otherwise the next rule
     * is tried.
     */
    fun normalizeSituationCode(rawCode: String, fallbackCategory: String = ""): String {
        val trimmed = rawCode.trim()
        val upper = trimmed.uppercase()
        val dash = Regex("^([A-Z]{2})-(\\d{1,2})$").matchEntire(upper)
        if (dash != null) {
            val index = dash.groupValues[2].toIntOrNull() ?: 1
            val candidate = "%s-%02d".format(dash.groupValues[1], index)
            GeneratedCodebookCatalogue.findSituation(candidate)?.let { return it.code }
        }
        // This handles packed forms of one or two digits, such as "LS7", which becomes "LS-07".
        val packed = Regex("^([A-Z]{2})(\\d{1,2})$").matchEntire(upper)
        if (packed != null) {
            val candidate = "%s-%02d".format(packed.groupValues[1], (packed.groupValues[2].toIntOrNull() ?: 1))
            GeneratedCodebookCatalogue.findSituation(candidate)?.let { return it.code }
        }
        // This matches situation titles against the trimmed raw text: English ignores case, while
        // Sinhala and Tamil must match exactly.
        GeneratedCodebookCatalogue.SITUATIONS.firstOrNull { sit ->
            sit.titleEn.equals(trimmed, ignoreCase = true) ||
                sit.titleSi == trimmed ||
                sit.titleTa == trimmed
        }?.let { return it.code }
        // When nothing matches, the result is the first situation of the fallback category, or of
        // FL when none is given. If that category has no situations, the literal "FL-01" is
        // returned, whether or not the catalogue holds it.
        val catCode = if (fallbackCategory.isNotBlank()) toCategoryCode(fallbackCategory) else "FL"
        return GeneratedCodebookCatalogue.getSituationsForCategory(catCode).firstOrNull()?.code ?: "FL-01"
    }

    /**
     * Only blank input returns null directly. Unrecognized text normalizes to the fallback
     * category's first situation, so it usually yields a real situation rather than null.
     */
    fun findSituation(situationOrCode: String, fallbackCategory: String = ""): CodebookSituation? {
        if (situationOrCode.isBlank()) return null
        val code = normalizeSituationCode(situationOrCode, fallbackCategory)
        return GeneratedCodebookCatalogue.findSituation(code)
    }

    /**
     * For example, "LANDSLIDE" becomes "LS", which gives WEATHER_LAND. A code listed in no domain
     * also gives DOMAINS[1].
     */
    fun domainForCategory(categoryOrCode: String): IncidentDomain {
        val code = toCategoryCode(categoryOrCode)
        return DOMAINS.firstOrNull { code in it.categoryCodes } ?: DOMAINS[1]
    }

    /**
     * An index outside every cluster's list, for example 0 or 31, gives the WATER_FOOD cluster.
     */
    fun clusterForNeed(needIndex: Int): AidCluster =
        AID_CLUSTERS.firstOrNull { needIndex in it.needIndices } ?: AID_CLUSTERS[0]

    /**
     * Unlike the domain and cluster titles, a blank Sinhala or Tamil catalogue title falls back to
     * English here.
     */
    fun categoryTitle(cat: CodebookCategory, lang: String = "en"): String = when (lang.trim().lowercase()) {
        "si" -> cat.titleSi.ifBlank { cat.titleEn }
        "ta" -> cat.titleTa.ifBlank { cat.titleEn }
        else -> cat.titleEn
    }

    fun situationTitle(sit: CodebookSituation, lang: String = "en"): String = when (lang.trim().lowercase()) {
        "si" -> sit.titleSi.ifBlank { sit.titleEn }
        "ta" -> sit.titleTa.ifBlank { sit.titleEn }
        else -> sit.titleEn
    }

    /**
     * This uses the same blank-to-English fallback as categoryTitle and situationTitle.
     */
    fun needTitle(need: CodebookNeed, lang: String = "en"): String = when (lang.trim().lowercase()) {
        "si" -> need.titleSi.ifBlank { need.titleEn }
        "ta" -> need.titleTa.ifBlank { need.titleEn }
        else -> need.titleEn
    }

    /**
     * Index 5 gives "N05". resolveNeed accepts this form back through its N-prefix rule.
     */
    fun needCode(need: CodebookNeed): String = "N%02d".format(need.index)

    /**
     * Resolution runs in this order: "N"-prefixed index, bare number, p4Code or title, keyword,
     * then need 3, and finally NEEDS.first(). The result is never null, but first() throws if the
     * catalogue has no needs.
     */
    fun resolveNeed(needCodeOrLabel: String): CodebookNeed {
        val trimmed = needCodeOrLabel.trim()
        val upper = trimmed.uppercase()
        // At most two digits are accepted, so "N123" skips this rule. An unknown index such as
        // "N99" falls through to the later rules.
        if (Regex("^N\\d{1,2}$").matches(upper)) {
            upper.substring(1).toIntOrNull()?.let { idx ->
                GeneratedCodebookCatalogue.findNeed(idx)?.let { return it }
            }
        }
        // Bare digits such as "7" are treated as a need index.
        upper.toIntOrNull()?.let { idx ->
            GeneratedCodebookCatalogue.findNeed(idx)?.let { return it }
        }
        // p4Code is compared with the uppercased input, ignoring case. Titles are compared with
        // the trimmed original, as in the category and situation resolvers.
        GeneratedCodebookCatalogue.NEEDS.firstOrNull { need ->
            need.p4Code.equals(upper, ignoreCase = true) ||
                need.titleEn.equals(trimmed, ignoreCase = true) ||
                need.titleSi == trimmed ||
                need.titleTa == trimmed
        }?.let { return it }
        // Keyword fallback for free-text need labels
        val mapped = when {
            // The first matching branch wins, so order decides overlaps. For example, "COOKED
            // RATIONS" hits RATION and maps to 2 before the COOKED branch can map it to 1.
            upper == "WATER" || upper.contains("DRINK") -> 3
            upper == "FOOD" || upper.contains("RATION") -> 2
            upper.contains("COOKED") -> 1
            // Any substring "MED" counts, so "MEDICAL KIT" maps to need 5.
            upper == "MEDICINE" || upper.contains("MED") -> 5
            upper == "BABY" || upper.contains("INFANT") -> 8
            // "TARP" also matches "TARPAULIN", so shelter items map to 13.
            upper == "SHELTER" || upper.contains("TARP") || upper.contains("TENT") -> 13
            upper == "RESCUE" -> 25
            upper.contains("BOAT") -> 17
            upper.contains("SANITARY") || upper.contains("PAD") -> 10
            upper.contains("HYGIENE") -> 9
            else -> 3
        }
        // If the keyword index is missing from the catalogue, the first need is used instead.
        return GeneratedCodebookCatalogue.findNeed(mapped) ?: GeneratedCodebookCatalogue.NEEDS.first()
    }

    /**
     * The category is taken from the resolved situation first, then from the category argument,
     * then from situationCode. The output looks like "‹domain› › [FL] ‹category› › [FL-03]
     * ‹situation›".
     */
    fun formatIncidentHierarchy(category: String, situationCode: String = "", lang: String = "en"): String {
        val sit = if (situationCode.isNotBlank()) {
            // findSituation falls back to the category's first situation, so the third segment
            // usually appears even when situationCode is unrecognized.
            findSituation(situationCode, category)
        } else {
            null
        }
        val catCode = sit?.categoryCode
            ?: if (category.isNotBlank()) toCategoryCode(category) else toCategoryCode(situationCode)
        // findCategory can fail only when the chosen code is not in the catalogue. The first
        // catalogue category then stands in.
        val cat = GeneratedCodebookCatalogue.findCategory(catCode) ?: GeneratedCodebookCatalogue.CATEGORIES.first()
        val domain = domainForCategory(cat.code)
        var base = "${domain.title(lang)} › [${cat.code}] ${categoryTitle(cat, lang)}"
        sit?.let { base += " › [${it.code}] ${situationTitle(it, lang)}" }
        return base
    }

    /**
     * The output looks like "‹cluster› › [N05] ‹need›". Unresolvable labels still format, because
     * resolveNeed always returns a need or throws.
     */
    fun formatNeedHierarchy(needCodeOrLabel: String, lang: String = "en"): String {
        val need = resolveNeed(needCodeOrLabel)
        val cluster = clusterForNeed(need.index)
        return "${cluster.title(lang)} › [${needCode(need)}] ${needTitle(need, lang)}"
    }

    /**
     * Only four ids are matched. FIELD_OPS and any unknown id share the else branch, which gives
     * the field-operations text.
     */
    fun domainSubtitle(domainId: String, lang: String = "en"): String {
        val l = lang.trim().lowercase()
        return when (domainId) {
            "LIFE_SAFETY" -> when (l) {
                "si" -> "සිරවී සිටින පුද්ගලයින්, හදිසි වෛද්‍ය තත්ත්ව හෝ රෝග පැතිරීම්"
                "ta" -> "சிக்கியுள்ளவர்கள், மருத்துவ அவசரம் அல்லது நோய்ப் பரவல்"
                else -> "People trapped, medical emergency, or disease outbreak"
            }
            "INFRA_FIRE" -> when (l) {
                "si" -> "ගිනි ගැනීම්, මාර්ග අවහිරතා, විදුලි/ජල බිඳවැටීම් හෝ ගොඩනැගිලි හානි"
                "ta" -> "தீ, வீதித் தடை, மின்/நீர் தடை அல்லது கட்டடச் சேதம்"
                else -> "Fire, blocked road, power/water outage, or building damage"
            }
            "SHELTER_COMMUNITY" -> when (l) {
                "si" -> "නවාතැන් අවශ්‍යතා, වනජීවී/සර්ප අනතුරු, ආරක්ෂාව හෝ තත්ත්වය"
                "ta" -> "தங்குமிடத் தேவை, வனவிலங்கு/பாம்பு அபாயம், பாதுகாப்பு"
                else -> "Shelter needs, wildlife/snake danger, safety, or pollution"
            }
            "WEATHER_LAND" -> when (l) {
                "si" -> "ගංවතුර, නායයෑම්, කුණාටු, වෙරළබඩ අනතුරු හෝ නියඟය"
                "ta" -> "வெள்ளம், மண்சரிவு, புயல், கடலோர அபாயம் அல்லது வறட்சி"
                else -> "Flood, landslide, storm, coastal hazard, or drought"
            }
            else -> when (l) {
                "si" -> "නිලධාරී තත්ත්ව වාර්තා, කාර්යයන් සහ සැපයුම් මෙහෙයුම්"
                "ta" -> "அலுவலர் நிலை அறிக்கை, பணிகள் மற்றும் தளவாடங்கள்"
                else -> "Field check-in, situation report, tasks, or supplies"
            }
        }
    }

    /**
     * EVAC_RESCUE and any unknown cluster id share the else branch.
     */
    fun clusterSubtitle(clusterId: String, lang: String = "en"): String {
        val l = lang.trim().lowercase()
        return when (clusterId) {
            "WATER_FOOD" -> when (l) {
                "si" -> "පානීය ජලය, පිසූ ආහාර, වියළි සලාක හෝ ළදරු කිරි"
                "ta" -> "குடிநீர், சமைத்த உணவு, உலர் உணவு அல்லது குழந்தை பால்"
                else -> "Drinking water, cooked meals, dry rations, or infant milk"
            }
            "MEDICAL_CARE" -> when (l) {
                "si" -> "අත්‍යවශ්‍ය ඖෂධ, ප්‍රථමාධාර, ඉන්සියුලින් හෝ මාතෘ සත්කාර"
                "ta" -> "அத்தியாவசிய மருந்துகள், முதலுதவி, இன்சுலின் அல்லது மகப்பேறு"
                else -> "Essential medicines, first aid, insulin, or maternal care"
            }
            "WASH_UTILITIES" -> when (l) {
                "si" -> "සනීපාරක්ෂක කට්ටල, සනීපාරක්ෂක තුවා, ජල පිරිසිදුකාරක හෝ විදුලි පන්දම්"
                "ta" -> "சுகாதாரப் பொதிகள், நாப்கின்கள், நீர் சுத்திகரிப்பு அல்லது விளக்குகள்"
                else -> "Hygiene kits, sanitary pads, water purification, or lighting"
            }
            "SHELTER_CLOTHING" -> when (l) {
                "si" -> "ටාපෝලින්, කූඩාරම්, පැදුරු, බ්ලැන්කට් හෝ වියළි ඇඳුම්"
                "ta" -> "தார்ப்பாய், கூடாரம், பாய், போர்வை அல்லது உலர் உடைகள்"
                else -> "Tarpaulins, tents, sleeping mats, blankets, or clothing"
            }
            else -> when (l) {
                "si" -> "බෝට්ටු, ජීවිතාරක්ෂක කබා, ඉවත් කිරීමේ ප්‍රවාහනය හෝ මාර්ග පිරිසිදු කිරීම"
                "ta" -> "படகுகள், உயிர்க்காப்பு அங்கிகள், வெளியேற்றப் போக்குவரத்து"
                else -> "Boats, life jackets, evacuation transport, or rescue gear"
            }
        }
    }

    /**
     * This resolves the same way as formatIncidentHierarchy but omits the bracketed codes. When
     * includeSituation is false, the situation lookup is skipped, so the category comes only from
     * the category argument or from situationCode.
     */
    fun formatCleanIncidentBreadcrumb(
        category: String,
        situationCode: String = "",
        lang: String = "en",
        includeSituation: Boolean = true,
    ): String {
        val sit = if (includeSituation && situationCode.isNotBlank()) {
            findSituation(situationCode, category)
        } else {
            null
        }
        val catCode = sit?.categoryCode
            ?: if (category.isNotBlank()) toCategoryCode(category) else toCategoryCode(situationCode)
        val cat = GeneratedCodebookCatalogue.findCategory(catCode) ?: GeneratedCodebookCatalogue.CATEGORIES.first()
        val domain = domainForCategory(cat.code)
        var base = "${domain.title(lang)} › ${categoryTitle(cat, lang)}"
        sit?.let { base += " › ${situationTitle(it, lang)}" }
        return base
    }

    /**
     * When includeNeed is false, only the cluster title is returned, but the need is still
     * resolved to pick that cluster.
     */
    fun formatCleanNeedBreadcrumb(needCodeOrLabel: String, lang: String = "en", includeNeed: Boolean = true): String {
        val need = resolveNeed(needCodeOrLabel)
        val cluster = clusterForNeed(need.index)
        return if (includeNeed) "${cluster.title(lang)} › ${needTitle(need, lang)}" else cluster.title(lang)
    }

    /**
     * Matching works top-down. An empty query, or a domain-title match, includes every category
     * with all its situations. A category match includes all of that category's situations.
     * Otherwise only categories with matching situations are included, each carrying just those
     * situations.
     */
    fun searchCatalog(
        query: String,
        includeOfficerDomains: Boolean = true,
        lang: String = "en",
    ): List<CatalogSearchHit> {
        // The query is trimmed and lowercased, and every compared field is lowercased too, so
        // Latin text matches without regard to case.
        val q = query.trim().lowercase()
        val pool = if (includeOfficerDomains) DOMAINS else CITIZEN_DOMAINS
        val out = mutableListOf<CatalogSearchHit>()
        for (domain in pool) {
            // One domain-title match covers all of its categories, and the per-category checks
            // below are skipped.
            val domainMatches = q.isEmpty() ||
                domain.titleEn.lowercase().contains(q) ||
                domain.titleSi.lowercase().contains(q) ||
                domain.titleTa.lowercase().contains(q)
            for (cat in domain.categories) {
                val situations = GeneratedCodebookCatalogue.getSituationsForCategory(cat.code)
                if (q.isNotEmpty() && !domainMatches) {
                    // The legacy alias lets "flood" find FL. For categories without an alias,
                    // toLegacyCategoryAlias returns the code, which is already checked.
                    val catMatches = cat.code.lowercase().contains(q) ||
                        cat.titleEn.lowercase().contains(q) ||
                        cat.titleSi.lowercase().contains(q) ||
                        cat.titleTa.lowercase().contains(q) ||
                        toLegacyCategoryAlias(cat.code).lowercase().contains(q)
                    if (!catMatches) {
                        // Removing the dash lets a packed query such as "fl03" match the code
                        // "FL-03".
                        val matchedSits = situations.filter { sit ->
                            sit.code.lowercase().contains(q) ||
                                sit.code.replace("-", "").lowercase().contains(q) ||
                                sit.titleEn.lowercase().contains(q) ||
                                sit.titleSi.lowercase().contains(q) ||
                                sit.titleTa.lowercase().contains(q) ||
                                situationTitle(sit, lang).lowercase().contains(q)
                        }
                        if (matchedSits.isNotEmpty()) {
                            out.add(CatalogSearchHit(domain, cat, matchedSits))
                        }
                        // This skips the whole-category add below, so a category that matched only
                        // through its situations never reports its full list.
                        continue
                    }
                }
                out.add(CatalogSearchHit(domain, cat, situations))
            }
        }
        return out
    }
}
