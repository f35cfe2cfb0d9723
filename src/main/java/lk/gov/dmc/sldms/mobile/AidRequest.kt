/*
 * Holds one aid request. A new instance gets a random UUID id and an epoch-millisecond timestamp.
 * Latitude and longitude stay null when no location is given, and only status, which starts at
 * PENDING, can change.
 */
package lk.gov.dmc.sldms.mobile

import java.util.UUID

data class AidRequest(
    val id               : String  = UUID.randomUUID().toString(),
    val aidType          : String,
    val beneficiaryCount : Int     = 1,
    val urgency          : String  = "IMMEDIATE",
    val latitude         : Double? = null,
    val longitude        : Double? = null,
    val gnDivision       : String  = "",
    val gnPcode          : String  = "",
    val notes            : String  = "",
    var status           : String  = "PENDING",
    val timestamp        : Long    = System.currentTimeMillis(),
    val verifiedIncidentId: String = "",
    val needCode         : String  = ""
)
