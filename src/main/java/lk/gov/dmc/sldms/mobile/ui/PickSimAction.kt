/*
 * Click handler that shows the SIM picker dialog for the given slots and refreshes the wizard's
 * current step when the picker's callback runs.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity

import lk.gov.dmc.sldms.mobile.core.SimSelectionHelper
import lk.gov.dmc.sldms.mobile.core.SimSlotInfo

internal class PickSimAction(
    private val act: Activity,
    private val sims: List<SimSlotInfo>,
    private val wizard: ReportWizard
) : () -> Unit {
    override fun invoke() {
        SimSelectionHelper.showSimPickerDialog(act, sims) {
            wizard.refreshStepView()
        }
    }
}
