package lk.gov.dmc.sldms.mobile

/**
 * Battery drain over one position-sharing session.
 */
data class BatteryReport(
    val missionId: String,
    val durationSec: Long,
    val initialPct: Int,
    val finalPct: Int,
    val drainPct: Int,
    val drainRatePctPerHour: Double,
    val reason: String
)
