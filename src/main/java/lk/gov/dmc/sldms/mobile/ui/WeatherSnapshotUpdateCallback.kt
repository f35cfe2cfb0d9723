/*
 * Merges a non-null weather snapshot into runScreen's current activeContext, then re-renders
 * outerScreen's body on the UI thread. Nothing happens when the snapshot or runScreen's context is
 * null. The state write happens on the calling thread and only the render is posted; the render is
 * skipped when act is null.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout

import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot
import lk.gov.dmc.sldms.mobile.widgets.InteractiveWeatherMapView

internal class WeatherSnapshotUpdateCallback(
    private val runScreen: WeatherDetailScreen,
    private val act: Activity?,
    private val contentContainer: LinearLayout,
    private val outerScreen: WeatherDetailScreen,
    private val context: Context,
    private val weatherMap: InteractiveWeatherMapView,
    private val density: Float
) : (WeatherSnapshot?) -> Unit {
    override fun invoke(richWx: WeatherSnapshot?) {
        if (richWx != null && runScreen.activeContext != null) {
            val currentContext = runScreen.activeContext!!
            runScreen.activeContext = currentContext.copy(weather = richWx)
            act?.runOnUiThread {
                outerScreen.renderBody(contentContainer, outerScreen, context, weatherMap, density)
            }
        }
    }
}
