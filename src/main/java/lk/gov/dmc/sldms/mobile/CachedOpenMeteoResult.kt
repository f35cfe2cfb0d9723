/*
 * Wraps a weather callback: non-null snapshots are cached under the key, then every result, null
 * or not, is forwarded.
 */
package lk.gov.dmc.sldms.mobile

import kotlin.Unit

internal class CachedOpenMeteoResult(
	private val key: String,
	private val onResult: (lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) -> Unit
) : (lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) -> Unit {
	override fun invoke(snap: lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) {
	    if (snap != null) {
	        // Pairs the current epoch milliseconds with the snapshot; a null result leaves any
	        // earlier entry untouched.
	        PublicContextManager.openMeteoCache[key] = System.currentTimeMillis() to snap
	    }
	    onResult(snap)
	}
}
