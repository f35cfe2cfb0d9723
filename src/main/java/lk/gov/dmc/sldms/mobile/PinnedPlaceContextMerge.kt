/*
 * Completes a pinned-place lookup, filling gaps in the domain weather from a directly fetched
 * snapshot; it always reports success.
 */
package lk.gov.dmc.sldms.mobile

import kotlin.Result
import kotlin.Unit

internal class PinnedPlaceContextMerge(
	private val wx: lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?,
	private val domain: lk.gov.dmc.sldms.mobile.data.PublicContext,
	private val onComplete: ((Result<lk.gov.dmc.sldms.mobile.data.PublicContext>) -> Unit)?
) : (lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) -> Unit {
	override fun invoke(directSnap: lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) {
	    val finalDomain = if (directSnap != null) {
	        // Empty hourly or daily lists in wx are taken from the direct snapshot; if wx is null,
	        // the snapshot is used whole.
	        domain.copy(weather = wx?.copy(hourly = wx.hourly.ifEmpty { directSnap.hourly }, daily = wx.daily.ifEmpty { directSnap.daily }) ?: directSnap)
	    } else domain
	    onComplete?.invoke(Result.success(finalDomain))
	}
}
