/*
 * Packages the arguments of one updateSpinnerFromList call as a Runnable, so the spinner refill
 * can be posted and run later by whatever executes it.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.widget.Spinner
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.data.GeoUnit

    class ListSpinnerRunnable(private val s: String, private val list: List<GeoUnit>, private val act: Activity, private val screen: PinLocationScreen, private val suppressSpinnerCallbacks: Ref.BooleanRef, private val spinner: Spinner) : Runnable {
    override fun run() {
        updateSpinnerFromList(s, list, act, screen, suppressSpinnerCallbacks, spinner)
    }
}
