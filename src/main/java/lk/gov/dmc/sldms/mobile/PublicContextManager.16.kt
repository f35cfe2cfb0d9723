package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.VerifiedIncidentItem

class PublicContextManager {

    /**
     * Query, flood exposure and weather may be null; relay numbers and verified incidents default
     * to empty when omitted.
     */
    data class PublicContextResponse(
        val contractVersion: String,
        val nodeId: String,
        val query: ContextQuery?,
        val place: ContextPlace,
        val alerts: ContextAlerts,
        val floodExposure: ContextFloodExposure?,
        val weather: ContextWeather?,
        val gauges: ContextGauges,
        val shelters: ContextShelters,
        val freshness: ContextFreshness,
        val relayNumbers: List<String> = emptyList(),
        val verifiedIncidents: List<VerifiedIncidentItem> = emptyList()
    )

    data class ContextWeather(
        val pointId: String,
        val distanceKm: Double,
        val current: WeatherCurrent?,
        val hourly: List<WeatherHourly>,
        val daily: List<WeatherDaily> = emptyList(),
        val source: String,
        val updatedAt: String
    )

    data class GaugeSeriesPoint(val t: String, val levelM: Double)

    data class HazardBannerCandidate(
        val bannerKey: String,
        val notificationKey: String,
        val title: String,
        val body: String,
        val slotKey: String = "LOCAL"
    ) {
        /**
         * Recomputed on each read and not part of equals or hashCode; title "Flood" with body
         * "River rising" gives "Flood — River rising".
         */
        val combinedText: String get() = "$title — $body"
    }

}
