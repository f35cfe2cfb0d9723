/*
 * Immutable record of one situation update on a mission, with id and creation time in Unix seconds
 * filled in when not supplied.
 */
package lk.gov.dmc.sldms.mobile

import java.util.UUID

data class MissionSituationUpdateRecord(
    val id: String = UUID.randomUUID().toString(),
    val missionId: String,
    val authorCallsign: String,
    val authorName: String,
    val codebookCode: String,
    val summary: String,
    val latitude: Double,
    val longitude: Double,
    val photoUrls: List<String> = emptyList(),
    val channel: String = "IP",
    val rawSmsFrame: String? = null,
    val createdAtUnix: Long = System.currentTimeMillis() / 1000,
)
