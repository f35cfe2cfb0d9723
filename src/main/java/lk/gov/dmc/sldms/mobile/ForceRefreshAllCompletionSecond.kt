/*
 * Takes no notice of the result's outcome. It posts a status-strip refresh and a spatial-state
 * push, in that order, to the UI thread.
 */
package lk.gov.dmc.sldms.mobile

internal class ForceRefreshAllCompletionSecond(private val activity: MainActivity) : (kotlin.Result<Any?>) -> Unit {
        override fun invoke(result: kotlin.Result<Any?>) {
            activity.runOnUiThread {
                activity.updateStatusStrip()
                activity.pushSpatialState()
            }
        }
    }
