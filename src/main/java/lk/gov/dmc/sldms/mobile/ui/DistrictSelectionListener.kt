/*
 * Handles a user choice in the district spinner. Choices are ignored while
 * suppressSpinnerCallbacks is set, so programmatic refills do not cascade. A real change stores
 * the new district code, clears the DS and GN draft codes and refills the DS spinner.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

    class DistrictSelectionListener(private val suppressSpinnerCallbacks: Ref.BooleanRef, private val screen: PinLocationScreen, private val spDs: Spinner, private val act: Activity, private val mapView: PrecisionPinMapView, private val spGn: Spinner) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        if (suppressSpinnerCallbacks.element) return
        val u = screen.districtUnits.getOrNull(pos) ?: return
        screen.selectedDistrict = u.nameEn
        val normNew = GeoUnitsRepository.normalizePcode(PinLocationScreen.draftDistrictPcode)
        val normCl = GeoUnitsRepository.normalizePcode(u.pcode)
        // Comparing normalized codes keeps a reselection of the same district from wiping the DS
        // and GN drafts; the district name above is still updated.
        if (normNew == normCl) return
        PinLocationScreen.draftDistrictPcode = u.pcode
        PinLocationScreen.draftDsPcode = ""
        PinLocationScreen.draftGnPcode = ""
        populateDsSpinner(screen, suppressSpinnerCallbacks, spDs, act, mapView, spGn, u.pcode, userInitiated = true)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
