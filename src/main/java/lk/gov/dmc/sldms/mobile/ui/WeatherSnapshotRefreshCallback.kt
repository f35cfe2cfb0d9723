/*
 * Takes a weather snapshot and, if it is not null, makes a copy of fetched that carries the new
 * weather and stores it as the screen's activeContext, then re-renders the body on the UI thread.
 * The copy starts from fetched, not from the current activeContext. A null snapshot changes
 * nothing, and a null act updates state without rendering.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout

import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot
import lk.gov.dmc.sldms.mobile.widgets.InteractiveWeatherMapView

internal class WeatherSnapshotRefreshCallback(
    private val weatherDetailScreen: WeatherDetailScreen,
    private val fetched: PublicContext,
    private val act: Activity?,
    private val contentContainer: LinearLayout,
    private val context: Context,
    private val weatherMap: InteractiveWeatherMapView,
    private val density: Float
) : (WeatherSnapshot?) -> Unit {
    override fun invoke(richWx: WeatherSnapshot?) {
        if (richWx != null) {
            weatherDetailScreen.activeContext = fetched.copy(weather = richWx)
            act?.runOnUiThread {
                weatherDetailScreen.renderBody(contentContainer, weatherDetailScreen, context, weatherMap, density)
            }
        }
    }
}
