/*
 * Syncs the district, DS and GN spinners to a pin position in two stages. It first applies the
 * hierarchy found by the instant local lookup. Then, if asked, it starts an exact lookup through
 * PublicContextManager, whose answer ReverseQueryCallback applies later to the same spinners, map
 * and text views. The shared reverseQuerySeq counter links the two stages: each exact request
 * bumps it, and only the reply carrying the latest number is applied.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

    /** Applies the locally resolved admin hierarchy at (lat, lon) and, when asked, also queries the exact match. */
class CoordsSyncCallback(private val reverseQuerySeq: Ref.IntRef, private val suppressSpinnerCallbacks: Ref.BooleanRef, private val screen: PinLocationScreen, private val spDistrict: Spinner, private val spDs: Spinner, private val act: Activity, private val spGn: Spinner, private val mapView: PrecisionPinMapView, private val tvPinCoordsReadout: TextView, private val tvAutoMatchHint: TextView) : (Double, Double, Boolean) -> Unit {
    override fun invoke(lat: Double, lon: Double, queryDmsExactAdmin: Boolean) {
        // When the local lookup finds nothing, no spinner changes here, but the exact request
        // below still runs if it was asked for.
        GeoUnitsRepository.resolveAdminHierarchyByCoordsInstant(lat, lon)?.let { (d, ds, gn) ->
            applyResolvedHierarchyToSpinners(
                suppressSpinnerCallbacks,
                screen,
                spDistrict,
                spDs,
                act,
                spGn,
                mapView,
                tvPinCoordsReadout,
                tvAutoMatchHint,
                d.pcode,
                d.nameEn,
                ds.pcode,
                ds.nameEn,
                gn.pcode,
                gn.nameEn
            )
        }
        if (queryDmsExactAdmin) {
            // The counter is incremented before it is captured, so each request gets a fresh
            // number. With taps numbered 1 then 2, a late reply for 1 sees 2 as current and is
            // dropped.
            reverseQuerySeq.element++
            val mySeq = reverseQuerySeq.element
            PublicContextManager.reverseTranslateAdmin(
                lat,
                lon,
                ReverseQueryCallback(
                    mySeq,
                    reverseQuerySeq,
                    act,
                    suppressSpinnerCallbacks,
                    screen,
                    spDistrict,
                    spDs,
                    spGn,
                    mapView,
                    tvPinCoordsReadout,
                    tvAutoMatchHint
                )
            )
        }
    }
}
