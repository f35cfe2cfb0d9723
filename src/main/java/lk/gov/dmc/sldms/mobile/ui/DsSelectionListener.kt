/*
 * Handles a user choice in the DS spinner, skipping it while suppressSpinnerCallbacks is set or
 * when the normalized code is unchanged. A new DS clears the GN draft, refills the GN spinner for
 * that DS and pans the map at zoom 13.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

    /** Changing [spDs] must repopulate [spGn], refresh [mapView], and update [PinLocationScreen.selectedDs]. */
class DsSelectionListener(private val suppressSpinnerCallbacks: Ref.BooleanRef, private val screen: PinLocationScreen, private val mapView: PrecisionPinMapView, private val spGn: Spinner, private val act: Activity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        if (suppressSpinnerCallbacks.element) return
        val u = screen.dsUnits.getOrNull(pos) ?: return
        screen.selectedDs = u.nameEn
        val normNew = GeoUnitsRepository.normalizePcode(PinLocationScreen.draftDsPcode)
        val normCl = GeoUnitsRepository.normalizePcode(u.pcode)
        if (normNew == normCl) return
        PinLocationScreen.draftDsPcode = u.pcode
        PinLocationScreen.draftGnPcode = ""
        populateGnSpinner(screen, suppressSpinnerCallbacks, spGn, act, mapView, u.pcode, null)
        // Each axis falls back separately. For example, a DS latitude of 12.0 lies outside
        // 5.5..10.0, so the first GN unit's latitude is used, and if there is none, the fixed
        // default.
        val sLat = u.latitude?.takeIf { it in 5.5..10.0 } ?: screen.gnUnits.firstOrNull()?.latitude ?: 6.9271
        val sLon = u.longitude?.takeIf { it in 79.5..82.0 } ?: screen.gnUnits.firstOrNull()?.longitude ?: 79.8612
        // Zoom 13 here is wider than the 15 used for a GN choice.
        mapView.setCenterAndZoom(sLat, sLon, 13, "${u.nameEn} · ${screen.selectedGnName}", true)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
