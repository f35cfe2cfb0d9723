/*
 * Formats one selected modifier as "title: value", titling the code via MODIFIERS, falling back to
 * the raw key, and showing underscores in the value as spaces.
 */
package lk.gov.dmc.sldms.mobile.ui

import lk.gov.dmc.sldms.mobile.CodebookHierarchy

internal class ModifierSummary(private val lang: String) : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val (k, v) = entry
        val spec = CodebookHierarchy.MODIFIERS.find { it.code == k }
        val modTitle = spec?.title(lang) ?: k
        return "$modTitle: ${v.replace("_", " ")}"
    }
}
