/*
 * Builds lookup maps over the codebook lists once, when the object is first initialized, and
 * exposes functions that resolve codes, indexes and wire codes against them. Code lookups trim and
 * uppercase their input, so codes match case-insensitively. resolveWireCode and wireCodeToDisplay
 * are near inverses. A wire code packs a category index times 32 plus a situation number into 10
 * bits, and codes with no table entry are encoded or rendered from that arithmetic.
 */
package lk.gov.dmc.sldms.mobile

// Accessors for the codebook tables and the lookup functions that resolve codes,
// indexes and wire codes to their entries.
//
// Members used here that are declared with the rest of the codebook data:
//   val CATEGORIES: List<CodebookCategory>
//   val SITUATIONS: List<CodebookSituation>
object GeneratedCodebookCatalogue {

    // Assigned together with the rest of the codebook data.
    val MODIFIERS: List<CodebookModifierGroup>
    val COUNTS: List<CodebookCount>
    val NEEDS: List<CodebookNeed>
    val PLACE_KINDS: List<CodebookPlaceKind>
    val INSTRUCTIONS: List<CodebookInstruction>

    /**
     * Initializers run top to bottom, so the source lists must already be populated here;
     * associateBy keeps the last entry when two share a key.
     */
    val categoryByCode: Map<String, CodebookCategory> =
        CATEGORIES.associateBy { it.code.uppercase() }
    val categoryByIndex: Map<Int, CodebookCategory> =
        CATEGORIES.associateBy { it.index }
    val situationByCode: Map<String, CodebookSituation> =
        SITUATIONS.associateBy { it.code.uppercase() }
    val situationByWireCode: Map<Int, CodebookSituation> =
        SITUATIONS.associateBy { it.wireCode }
    val situationsByCategory: Map<String, List<CodebookSituation>> =
        SITUATIONS.groupBy { it.categoryCode }
    val instructionByIndex: Map<Int, CodebookInstruction> =
        INSTRUCTIONS.associateBy { it.index }
    val needByIndex: Map<Int, CodebookNeed> =
        NEEDS.associateBy { it.index }
    val placeKindByKey: Map<String, CodebookPlaceKind> =
        PLACE_KINDS.associateBy { it.key }
    val modifierByName: Map<String, CodebookModifierGroup> =
        MODIFIERS.associateBy { it.fieldName }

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
        // Input with anything other than exactly one hyphen gets a fixed fallback wire code.
        if (parts.size != 2) return 227
        // An unknown category prefix or a non-numeric suffix falls back to fixed indexes instead
        // of failing.
        val catIdx = categoryByCode[parts[0]]?.index ?: 7
        val sitIdx = parts[1].toIntOrNull() ?: 3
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
