package lk.gov.dmc.sldms.mobile

object PublicContextManager {

    data class ContextPlace(
        val district: AdminUnit,
        val ds: AdminUnit,
        val gn: AdminUnit,
        val source: String,
        val updatedAt: String
    )

    /**
     * Every field defaults to null, so an empty query can be built. Nothing here requires lat and
     * lon together, or either of them alongside gn.
     */
    data class ContextQuery(
        val lat: Double? = null,
        val lon: Double? = null,
        val gn: String? = null
    )

    /**
     * Unlike ContextPlace, updatedAt may be null here.
     */
    data class ContextGauges(
        val items: List<ContextGaugeItem>,
        val source: String,
        val updatedAt: String? = null
    )

    /**
     * Only the first six fields are required. routeSafe is true and higherGround is false unless
     * set, so an item built without route or elevation data carries those defaults. The list
     * fields default to empty.
     */
    data class ContextShelterItem(
        val shelterId: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        val distanceKm: Double,
        val verificationStatus: String,
        val structuralSafety: String? = null,
        val shelterCode: String? = null,
        val shelterType: String? = null,
        val capacity: Int? = null,
        val occupancy: Int? = null,
        val status: String? = null,
        val routeStatus: String? = null,
        val phone: String? = null,
        val gnPcode: String? = null,
        val elevationM: Double? = null,
        val elevationMsl: Double? = null,
        val handM: Double? = null,
        val higherGround: Boolean = false,
        val sphereToiletRatio: String? = null,
        val potableWaterLiters: Int? = null,
        val phiSanitationStatus: String? = null,
        val roadAccessClass: String? = null,
        val waterBurnRateLpd: Double? = null,
        val rationsDaysRemaining: Double? = null,
        val medicalSupplyStatus: String? = null,
        val toiletsTotal: Int? = null,
        val septicBackflowSafe: Boolean? = null,
        val facilities: List<String> = emptyList(),
        val routeDistanceKm: Double? = null,
        val routeDurationMin: Double? = null,
        val routeSafe: Boolean = true,
        val routeSource: String? = null,
        val routeGeometry: List<Pair<Double, Double>> = emptyList()
    )

}
