/*
 * Holds one shelter's identity, location, capacity, contact and status data, with the optional
 * field-ops values left null when they are not given. Only currentOccupancy and openStatus can
 * change after construction. alertLevel is not stored: its getter calls
 * ShelterManager.computeAlertLevel on every read, so an occupancy update shows in the next alert
 * with nothing else to refresh.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Data-class equality and copy cover only the constructor fields, so the mutable occupancy and
 * status count but the derived alertLevel does not.
 */
data class Shelter(
    val id: String,
    val nameEn: String,
    val nameSi: String,
    val nameTa: String,
    val district: String,
    val gnDivision: String,
    val latitude: Double,
    val longitude: Double,
    val capacity: Int,
    var currentOccupancy: Int,
    val contactPhone: String,
    var openStatus: String = "",
    val facilities: List<String> = emptyList(),
    val dmcCertified: Boolean = false,
    val certificationCode: String = "",
    // Optional field-ops columns; null when not provided.
    val elevationMsl: Double? = null,
    val handM: Double? = null,
    val sphereToiletRatio: String? = null,
    val potableWaterLiters: Int? = null,
    val routeStatus: String? = null,
    val phiSanitationStatus: String? = null,
    val verificationStatus: String? = null
) {
    /** Fill-level alert derived from current occupancy and capacity. */
    val alertLevel: String get() = ShelterManager.computeAlertLevel(currentOccupancy, capacity)
}
