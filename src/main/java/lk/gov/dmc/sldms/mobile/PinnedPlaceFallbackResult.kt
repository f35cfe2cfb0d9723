/*
 * Builds a minimal context around a directly fetched weather snapshot, or, with no snapshot, fails
 * with the response's error message or HTTP status.
 */
package lk.gov.dmc.sldms.mobile

import kotlin.Result
import kotlin.Unit
import lk.gov.dmc.sldms.mobile.core.SwarmResponse
import lk.gov.dmc.sldms.mobile.data.FreshnessMetadata
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.ResolvedPlace

internal class PinnedPlaceFallbackResult(
	private val centroid: lk.gov.dmc.sldms.mobile.data.GeoUnit?,
	private val gnPcode: String,
	private val effLat: Double,
	private val effLon: Double,
	private val onComplete: ((Result<lk.gov.dmc.sldms.mobile.data.PublicContext>) -> Unit)?,
	private val response: SwarmResponse
) : (lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) -> Unit {
	override fun invoke(directSnap: lk.gov.dmc.sldms.mobile.data.WeatherSnapshot?) {
	    if (directSnap != null) {
	        // The place is named after the centroid's English name, or gnPcode if there is none;
	        // the two leading fields stay empty.
	        val fallbackPlace = ResolvedPlace(
	            "",
	            "",
	            centroid?.nameEn ?: gnPcode,
	            gnPcode,
	            effLat,
	            effLon
	        )
	        // Epoch seconds for the freshness metadata, unlike the millisecond cache timestamps.
	        val now = System.currentTimeMillis() / 1000
	        onComplete?.invoke(Result.success(PublicContext(fallbackPlace, emptyList(), null, directSnap, emptyList(), emptyList(), FreshnessMetadata(now, true, "open-meteo:direct"))))
	    } else {
	        // With no errorMessage, status 503 gives the message "HTTP 503".
	        onComplete?.invoke(Result.failure(Exception(response.errorMessage ?: "HTTP ${response.statusCode}")))
	    }
	}
}
