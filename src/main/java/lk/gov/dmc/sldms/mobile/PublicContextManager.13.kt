package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.GaugeDailyWindowItem

// Nested data classes that carry flood exposure, data freshness and gauge readings for the public context.
class PublicContextManager {

    /**
     * Threshold and forecast fields are nullable, but the series and daily window lists default to
     * empty rather than null.
     */
    data class ContextGaugeItem(
        val gaugeId: String,
        val stationName: String,
        val basin: String?,
        val levelM: Double,
        val alertM: Double? = null,
        val minorM: Double? = null,
        val majorM: Double? = null,
        val riseRateMPerHr: Double? = null,
        val distanceKm: Double? = null,
        val observedAt: String,
        val series: List<GaugeSeriesPoint> = emptyList(),
        val forecastSeries: List<GaugeSeriesPoint> = emptyList(),
        val dailyWindow: List<GaugeDailyWindowItem> = emptyList(),
        val projectedPeakM: Double? = null,
        val projectedTrend: String? = null,
        val forecastBasis: String? = null,
    )

    /**
     * Only atRisk is required; every detail defaults to null and stale defaults to false, so an
     * exposure built from a bare flag reads as current.
     */
    data class ContextFloodExposure(
        val atRisk: Boolean,
        val etaMinutes: Int? = null,
        val predictedDepthM: Double? = null,
        val groundMslM: Double? = null,
        val basin: String? = null,
        val gaugeId: String? = null,
        val modelRunAt: String? = null,
        val source: String? = null,
        val updatedAt: String? = null,
        val stale: Boolean = false
    )

    /**
     * lastCoreSyncAt is nullable, while stale must always be given explicitly.
     */
    data class ContextFreshness(
        val lastCoreSyncAt: String?,
        val stale: Boolean
    )

}
