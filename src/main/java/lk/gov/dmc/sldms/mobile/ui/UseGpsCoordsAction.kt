/*
 * Confirms the location step using the GPS fix, or the wizard's effective coordinates when there
 * is no fix, and advances to step 6 only inside Sri Lanka's bounds.
 */
package lk.gov.dmc.sldms.mobile.ui

import lk.gov.dmc.sldms.mobile.core.LocationCoordinateUtils
import lk.gov.dmc.sldms.mobile.core.LocationFix

internal class UseGpsCoordsAction(
    private val fix: LocationFix?,
    private val wizard: ReportWizard
) : () -> Unit {
    override fun invoke() {
        val coords = if (fix != null) Pair(fix.latitude, fix.longitude) else wizard.resolveEffectiveCoordinates(null)
        // Missing or out-of-bounds coordinates keep the user on this step with an error message.
        if (coords == null || !LocationCoordinateUtils.isValidSriLankaBounds(coords.first, coords.second)) {
            wizard.locationValidationError = "Waiting for a valid Sri Lanka GPS fix, or tap 'Choose a Different Location'."
            wizard.refreshStepView(); return
        }
        wizard.locationValidationError = null
        wizard.currentStep = 6
        wizard.refreshStepView()
    }
}
