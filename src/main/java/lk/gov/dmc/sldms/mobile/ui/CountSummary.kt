/*
 * Formats one impact-count entry as "title: count", looking up the code's title in IMPACT_COUNTS
 * for the given language.
 */
package lk.gov.dmc.sldms.mobile.ui

import lk.gov.dmc.sldms.mobile.CodebookHierarchy

internal class CountSummary(private val lang: String) : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Int>): CharSequence {
        val (k, v) = entry
        val spec = CodebookHierarchy.IMPACT_COUNTS.find { it.code == k }
        // A code with no matching spec falls back to the raw key.
        val specTitle = spec?.title(lang) ?: k
        return "$specTitle: $v"
    }
}
