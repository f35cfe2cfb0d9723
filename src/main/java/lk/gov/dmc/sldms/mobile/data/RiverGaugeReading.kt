/*
 * Carries one river gauge's current level and flood thresholds, plus optional history, forecast
 * and projection data, and derives a status label from the current level.
 */
package lk.gov.dmc.sldms.mobile.data

data class RiverGaugeReading(
    val id: String,
    val nameEn: String,
    val nameSi: String,
    val nameTa: String,
    val river: String,
    val currentLevelM: Double,
    val alertLevelM: Double,
    val minorFloodM: Double,
    val majorFloodM: Double,
    val trend: String,
    val lastUpdated: String,
    val history72hM: List<Double> = emptyList(),
    val forecast72hM: List<Double> = emptyList(),
    val dailyWindow: List<GaugeDailyWindowItem> = emptyList(),
    val projectedPeakM: Double? = null,
    val projectedTrend: String? = null,
    val forecastBasis: String? = null
) {
    /**
     * Thresholds are checked from highest down, so the first one met wins: with alert 3, minor 4
     * and major 5, a level of 4.2 gives MINOR_FLOOD.
     */
    val status: String get() = when {
        currentLevelM >= majorFloodM -> "MAJOR_FLOOD"
        currentLevelM >= minorFloodM -> "MINOR_FLOOD"
        currentLevelM >= alertLevelM -> "ALERT"
        else -> "NORMAL"
    }
}
