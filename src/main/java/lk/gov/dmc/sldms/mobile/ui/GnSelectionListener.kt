/*
 * Handles a user choice in the GN spinner by storing its name and code on the screen and in the GN
 * draft. It then centres the map at zoom 15 on the point that resolveBestCenterForSelection picks.
 * Unlike the district and DS listeners, it has no unchanged-code check, so reselecting the same GN
 * still recentres the map.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

    class GnSelectionListener(private val suppressSpinnerCallbacks: Ref.BooleanRef, private val screen: PinLocationScreen, private val mapView: PrecisionPinMapView) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        if (suppressSpinnerCallbacks.element) return
        val u = screen.gnUnits.getOrNull(pos) ?: return
        screen.selectedGnName = u.nameEn
        screen.selectedGnPcode = u.pcode
        PinLocationScreen.draftGnPcode = u.pcode

        val (cLat, cLon) = resolveBestCenterForSelection(screen, u)

        mapView.setCenterAndZoom(cLat, cLon, 15, screen.selectedGnName, true)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
