/*
 * Maps a codebook situation to its title in the configured language by delegating to
 * CodebookHierarchy.situationTitle.
 */
package lk.gov.dmc.sldms.mobile.ui

import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.CodebookSituation

internal class SampleSituationTitle(private val lang: String) : (CodebookSituation) -> CharSequence {
    override fun invoke(it: CodebookSituation): CharSequence = CodebookHierarchy.situationTitle(it, lang)
}
