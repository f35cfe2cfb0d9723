/*
 * Applies the answer of one exact reverse admin lookup to the spinners, map and text views. mySeq
 * is the counter value captured when the request started. Each newer request increments the shared
 * reverseQuerySeq, so only the latest reply passes the check.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

    class ReverseQueryCallback(private val mySeq: Int, private val reverseQuerySeq: Ref.IntRef, private val act: Activity, private val suppressSpinnerCallbacks: Ref.BooleanRef, private val screen: PinLocationScreen, private val spDistrict: Spinner, private val spDs: Spinner, private val spGn: Spinner, private val mapView: PrecisionPinMapView, private val tvPinCoordsReadout: TextView, private val tvAutoMatchHint: TextView) :
    (Triple<PublicContextManager.AdminUnit, PublicContextManager.AdminUnit, PublicContextManager.AdminUnit>?) -> Unit {
    override fun invoke(exact: Triple<PublicContextManager.AdminUnit, PublicContextManager.AdminUnit, PublicContextManager.AdminUnit>?) {
        // A null answer leaves the hierarchy from the instant local lookup in place.
        if (exact == null || mySeq != reverseQuerySeq.element) return
        val (d, ds, gn) = exact
        // All spinner and view updates go through runOnUiThread; the staleness check above runs
        // before the work is posted.
        act.runOnUiThread {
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
    }
}
