/*
 * Accepts the live GPS fix as the report location. With an in-bounds fix it clears the manual
 * coordinates, GN override and pin adjustment, then moves to step 6. Otherwise it shows an error.
 */
package lk.gov.dmc.sldms.mobile.ui

import lk.gov.dmc.sldms.mobile.core.LocationCoordinateUtils
import lk.gov.dmc.sldms.mobile.core.LocationFix

internal class UseGpsFixAction(
    private val fix: LocationFix?,
    private val wizard: ReportWizard
) : () -> Unit {
    override fun invoke() {
        if (fix != null && LocationCoordinateUtils.isValidSriLankaBounds(fix.latitude, fix.longitude)) {
            // Manual values are cleared so only the GPS fix remains in effect.
            wizard.manualLat = null; wizard.manualLon = null
            wizard.overrideGnName = null; wizard.overrideGnPcode = null
            wizard.manualPinAdjustActive = false; wizard.locationValidationError = null
            wizard.currentStep = 6; wizard.refreshStepView()
        } else {
            wizard.locationValidationError = "Waiting for a valid Sri Lanka GPS fix, or choose a location manually."
            wizard.refreshStepView()
        }
    }
}
