package lk.gov.dmc.sldms.mobile.data

/**
 * Flood exposure summary for a place.
 *
 *   atRisk            — whether the place is at risk of flooding
 *   etaMinutes        — predicted arrival time in minutes
 *   predictedDepthM   — predicted depth (m)
 *   groundMslM        — ground elevation at the place (m MSL)
 *   basin / gaugeId   — attribution
 *   modelRunAt        — timestamp of the model run
 */
data class FloodExposure(
    val atRisk: Boolean,
    val etaMinutes: Int? = null,
    val predictedDepthM: Double? = null,
    val groundMslM: Double? = null,
    val basin: String? = null,
    val gaugeId: String? = null,
    val modelRunAt: String? = null,
)
