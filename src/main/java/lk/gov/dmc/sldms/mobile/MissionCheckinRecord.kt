package lk.gov.dmc.sldms.mobile

import java.util.UUID

/**
 * Position / check-in record of a mission team member.
 */
data class MissionCheckinRecord(
    val id: String = UUID.randomUUID().toString(),
    val missionId: String,
    val memberId: String,
    val callsign: String,
    /** Latitude reported at check-in time. */
    val latitude: Double,
    /** Longitude reported at check-in time. */
    val longitude: Double,
    /** Battery level in percent. */
    val batteryPct: Int,
    /** Short status string. */
    val statusCode: String,
    val statusSummary: String = "",
    /** Channel the check-in was sent over; "IP" by default. */
    val channel: String = "IP",
    /** True when position sharing is on. */
    val positionSharingActive: Boolean = true,
    /** Recording time in Unix seconds. */
    val recordedAtUnix: Long = System.currentTimeMillis() / 1000,
    /** Raw SMS frame text, if the check-in came as an SMS. */
    val rawSmsFrame: String? = null,
)
