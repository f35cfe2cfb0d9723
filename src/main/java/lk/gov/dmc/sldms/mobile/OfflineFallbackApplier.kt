/*
 * Applies a late weather snapshot to the shared current context, but only if no newer request has
 * started since this one.
 */
package lk.gov.dmc.sldms.mobile

import kotlin.Unit

internal class OfflineFallbackApplier(
	private val mySeq: Long,
	private val lat: Double,
	private val lon: Double
) : (lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) -> Unit {
	override fun invoke(snap: lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) {
	    // A changed sequence number means a newer request has superseded this one, so its result
	    // is dropped.
	    if (snap == null || mySeq != PublicContextManager.requestSeq.get()) {
	        return
	    }
	    val context = PublicContextManager.currentContext ?: return
	    PublicContextManager.currentContext = context.copy(
	        weather = PublicContextManager.snapshotToContextWeather(snap, lat, lon)
	    )
	    PublicContextManager.notifyListeners()
	}
}
