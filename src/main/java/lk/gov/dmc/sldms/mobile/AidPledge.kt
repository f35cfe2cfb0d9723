/*
 * Holds one aid pledge. A new instance gets a random UUID id and an epoch-millisecond timestamp,
 * and only status, which starts at OFFERED, can change.
 */
package lk.gov.dmc.sldms.mobile

import java.util.UUID

data class AidPledge(
    val id                : String = UUID.randomUUID().toString(),
    val pledgeType        : String,
    val quantityOrCapacity: String = "1",
    val donorName         : String = "",
    val contactPhone      : String = "",
    val notes             : String = "",
    var status            : String = "OFFERED",
    val timestamp         : Long   = System.currentTimeMillis()
)
