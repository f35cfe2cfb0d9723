/*
 * Holds everything the public screen shows for one resolved place, where every field except place
 * and freshness defaults to empty, null or zero.
 */
package lk.gov.dmc.sldms.mobile.data

data class PublicContext(
    val place: ResolvedPlace?,
    val alerts: List<ActiveAlert> = emptyList(),
    val floodExposure: FloodExposure? = null,
    val weather: WeatherSnapshot? = null,
    val gauges: List<RiverGaugeReading> = emptyList(),
    val shelters: List<CertifiedShelterItem> = emptyList(),
    val freshness: FreshnessMetadata,
    val delistedHazardShelterCount: Int = 0,
    val activeHazardSummary: String? = null,
    val citizenElevationM: Double? = null,
    val relayNumbers: List<String> = emptyList(),
    val verifiedIncidents: List<VerifiedIncidentItem> = emptyList()
)
