/*
 * Holds one shelter record with its identity, location, capacity, certification, route and
 * field-survey details, where most fields are optional and default to null, empty or false. Two
 * computed properties read capacity and currentOccupancy on every access to report how full the
 * shelter is, and nothing is cached.
 */
package lk.gov.dmc.sldms.mobile.data

data class CertifiedShelterItem(
    val id: String,
    val nameEn: String,
    val nameSi: String = "",
    val nameTa: String = "",
    val district: String = "",
    val gnDivision: String = "",
    val latitude: Double,
    val longitude: Double,
    val capacity: Int? = null,
    val currentOccupancy: Int? = null,
    val contactPhone: String? = null,
    val dmcCertified: Boolean = false,
    val certificationCode: String = "",
    val routeStatus: String? = null,
    val distanceKm: Double = 0.0,

    // ── DMC certification detail fields ──
    val sphereToiletRatio: String? = null,
    val potableWaterLiters: Int? = null,
    val facilities: List<String> = emptyList(),
    val elevationM: Double? = null,
    val higherGround: Boolean = false,

    // ── Route fields ──────────────
    /** Road-route distance in km. */
    val routeDistanceKm: Double? = null,
    /** Estimated driving time in minutes. */
    val routeDurationMin: Double? = null,
    val routeSafe: Boolean = true,
    val routeSource: String? = null,
    /** Road geometry as coordinate pairs (may be empty). */
    val routeGeometry: List<Pair<Double, Double>> = emptyList(),

    // ── Field survey extensions ───────────────────────
    val verificationStatus: String? = null,
    val structuralSafety: String? = null,
    val shelterCode: String? = null,
    val shelterType: String? = null,
    val elevationMsl: Double? = null,
    val handM: Double? = null,
    val phiSanitationStatus: String? = null,
    val roadAccessClass: String? = null,
    val waterBurnRateLpd: Double? = null,
    val rationsDaysRemaining: Double? = null,
    val medicalSupplyStatus: String? = null,
    val toiletsTotal: Int? = null,
    val septicBackflowSafe: Boolean? = null,
) {
    /** Returns null if data is not meaningful. Otherwise 0-100. */
    val occupancyPercentage: Int?
        get() {
            // A missing capacity or occupancy yields null rather than a guessed percentage.
            val cap = capacity ?: return null
            val occ = currentOccupancy ?: return null
            // A zero or negative capacity also yields null, which keeps the division below from
            // dividing by zero.
            if (cap <= 0) return null
            // Integer division truncates, so 1 of 3 gives 33; an overfull 150 of 120 gives 125,
            // which is clamped to 100.
            return ((occ * 100) / cap).coerceIn(0, 100)
        }

    /**
     * Uses its own checks instead of occupancyPercentage, so unknown values or a zero capacity
     * give false, and an overfull shelter still counts as full.
     */
    val isFull: Boolean
        get() = capacity != null && currentOccupancy != null &&
                capacity > 0 && currentOccupancy >= capacity
}
