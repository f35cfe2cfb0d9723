package lk.gov.dmc.sldms.mobile

import java.util.UUID

/**
 * One person or group handed over to a destination during a mission.
 */
data class MissionHandoverRecord(
    val id: String = UUID.randomUUID().toString(),
    val missionId: String,
    val personRef: String = "",
    val evacueeName: String,
    val headcount: Int = 1,
    val vulnerabilityGroup: String = "GENERAL",
    val medicalTriage: String = "GREEN",
    val destinationType: String = "SHELTER",
    val destinationId: String? = null,
    val destinationName: String,
    val destinationGNPcode: String = "",
    var shelterCheckinId: String? = null,
    val receivedByName: String,
    val receivedByRole: String = "SHELTER_OFFICER",
    val handedOverAtUnix: Long = System.currentTimeMillis() / 1000L,
    val notes: String = "",
    val channel: String = "IP",
    val rawSmsFrame: String? = null,
)
