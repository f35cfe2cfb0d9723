package lk.gov.dmc.sldms.mobile

/** Whether a flood simulation reaches the user, with the estimated arrival time. */
data class FloodSimulationAlert(
    val isImpacted: Boolean,
    val hazardKind: String,
    val etaMinutes: Int,
    val etaFormatted: String,
    val estimatedTimeLabel: String,
    val userGroundMsl: Double,
    val gauge: RiverGauge?,
    val headlineEn: String,
    val headlineSi: String,
    val headlineTa: String,
    val sublineEn: String,
)
