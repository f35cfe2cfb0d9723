/*
 * Records one mission order sent by SMS, with its encoded frame hex, byte sizes and delivery and
 * acknowledgement flags that can change later; the id and the send time in Unix seconds get fresh
 * values when the record is created.
 */
package lk.gov.dmc.sldms.mobile

import java.util.UUID

data class MissionSMSOrderRecord(
    val id: String = UUID.randomUUID().toString(),
    val missionId: String,
    val orderCode: String,
    val placeId: String,
    val targetCallsign: String = "ALL_UNITS",
    val affectedCnt: Int = 0,
    val trappedCnt: Int = 0,
    val note: String = "",
    val rawFrameHex: String = "",
    val byteLength: Int = 54,
    val maxBytes: Int = 140,
    var isDelivered: Boolean = false,
    var isAcknowledged: Boolean = false,
    val transmittedAtUnix: Long = System.currentTimeMillis() / 1000L
)
