/*
 * Chip handler that always sets the modifier to this value and never toggles it off. It stores the
 * English title in selectedModifiers and redraws the tag rows so that chip states reflect the
 * change.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.widget.LinearLayout

import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.CodebookModifierValue

internal class TagChipSetAction(
    private val wizard: ReportWizard,
    private val mod: CodebookHierarchy.ModifierSpec,
    private val v: CodebookModifierValue,
    private val container: LinearLayout,
    private val act: Activity,
    private val density: Float,
    private val lang: String
) : () -> Unit {
    override fun invoke() {
        wizard.selectedModifiers[mod.code] = v.titleEn
        renderTagRows(container, act, wizard, density, lang)
    }
}
