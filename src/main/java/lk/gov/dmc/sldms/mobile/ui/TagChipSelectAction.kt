/*
 * Toggle handler for a modifier chip: tapping the value already chosen clears that modifier, while
 * tapping another value selects it, then the tag rows are redrawn.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.widget.LinearLayout

import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.CodebookModifierValue

internal class TagChipSelectAction(
    private val wizard: ReportWizard,
    private val mod: CodebookHierarchy.ModifierSpec,
    private val v: CodebookModifierValue,
    private val container: LinearLayout,
    private val act: Activity,
    private val density: Float,
    private val lang: String
) : () -> Unit {
    override fun invoke() {
        // Selections are stored and compared by English title, so the toggle works the same in any
        // display language.
        if (wizard.selectedModifiers[mod.code] == v.titleEn) wizard.selectedModifiers.remove(mod.code)
        else wizard.selectedModifiers[mod.code] = v.titleEn
        renderTagRows(container, act, wizard, density, lang)
    }
}
