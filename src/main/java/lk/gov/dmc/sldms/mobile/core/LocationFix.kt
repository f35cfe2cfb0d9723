/*
 * Immutable position reading stamped in Unix seconds, with a freshness check against the device
 * clock and a coordinate rounding helper.
 */
package lk.gov.dmc.sldms.mobile.core

data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val altitudeMsl: Double? = null,
    val accuracyM: Float = 0f,
    val timestampUnix: Long = System.currentTimeMillis() / 1000L,
    val isMock: Boolean = false,
    val provider: String = "gps"
) {
    fun isFresh(maxAgeSeconds: Long = 900L): Boolean {
        val ageSeconds = System.currentTimeMillis() / 1000L - timestampUnix
        // A timestamp in the future gives a negative age and counts as stale. The default of 900 s
        // is 15 minutes.
        return ageSeconds in 0..maxAgeSeconds
    }

    fun rounded(decimals: Int = 3): Pair<Double, Double> = Pair(
        LocationCoordinateUtils.roundToDecimals(latitude, decimals),
        LocationCoordinateUtils.roundToDecimals(longitude, decimals)
    )
}
