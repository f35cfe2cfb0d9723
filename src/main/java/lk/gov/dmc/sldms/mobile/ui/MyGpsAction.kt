/*
 * Centres the map at zoom 16 on the best known position, then syncs the admin spinners to that
 * position with the exact lookup on.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.core.LocationProvider
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

    class MyGpsAction(private val act: Activity, private val mapView: PrecisionPinMapView, private val syncAdminFromCoordsFn: Ref.ObjectRef<((Double, Double, Boolean) -> Unit)?>) : () -> Unit {
    override fun invoke() {
        // Any exception from building the provider or reading the fix becomes null.
        val f = runCatching { LocationProvider(act).getLastKnownFix() }.getOrNull()
        // Fallback order: the last fix, then PublicContextManager's last fetched coordinate, then
        // the fixed default.
        val gLat = f?.latitude ?: PublicContextManager.lastFetchedLat ?: 6.9271
        val gLon = f?.longitude ?: PublicContextManager.lastFetchedLon ?: 79.8612
        mapView.setCenterAndZoom(gLat, gLon, 16, "Current GPS", true)
        syncAdminFromCoordsFn.element?.invoke(gLat, gLon, true)
    }
}
