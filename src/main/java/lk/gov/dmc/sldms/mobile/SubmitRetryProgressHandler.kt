/*
 * Formats the retry progress into the activity's status text on the calling thread. It then posts
 * pushSpatialState to the UI thread, so the push runs after the text is set.
 */
package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.core.TransportCascade

internal class SubmitRetryProgressHandler(private val activity: MainActivity) : (Int, Long, Long) -> Unit {
        override fun invoke(attempt: Int, elapsed: Long, window: Long) {
            activity.webRetryProgressText = TransportCascade.formatRetryProgressStatus(attempt, elapsed, window)
            activity.runOnUiThread {
                activity.pushSpatialState()
            }
        }
    }
