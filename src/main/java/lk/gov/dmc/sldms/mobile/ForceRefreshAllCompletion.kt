/*
 * Ignores whether the result succeeded or failed. On the UI thread it refreshes the status strip,
 * then pushes spatial state.
 */
package lk.gov.dmc.sldms.mobile

internal class ForceRefreshAllCompletion(private val activity: MainActivity) : (kotlin.Result<Any?>) -> Unit {
        override fun invoke(result: kotlin.Result<Any?>) {
            activity.runOnUiThread {
                activity.updateStatusStrip()
                activity.pushSpatialState()
            }
        }
    }
