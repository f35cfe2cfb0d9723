package lk.gov.dmc.sldms.mobile

import java.util.UUID

/**
 * One passenger on a mission manifest; boardingStatus is MANIFESTED, BOARDED or DELIVERED.
 */
data class ManifestPassengerEntry(
    val id: String = UUID.randomUUID().toString(),
    val passengerName: String,
    val weightKg: Double,
    var boardingStatus: String = "MANIFESTED",
    var boardedAtUnix: Long? = null,
    var deliveredAtUnix: Long? = null,
    var receivedByName: String? = null
)
