/*
 * Describes one queued shelter operation: its op type and shelter id, an optional check-in,
 * check-in id or new status, and a creation time.
 */
package lk.gov.dmc.sldms.mobile

data class ShelterSyncOp(
    val clientOpId: String,
    val opType: String,
    val shelterId: String,
    val checkin: ShelterCheckin? = null,
    val checkinId: String? = null,
    val newStatus: String? = null,
    // Unix seconds at creation unless supplied.
    val timestampUnix: Long = System.currentTimeMillis() / 1000,
)
