package lk.gov.dmc.sldms.mobile

/**
 * Asset registered by a provider.
 */
data class ProviderAsset(
    val id: String,
    val providerId: String,
    val name: String,
    val assetType: AssetType,
    var identifierRegistration: String,
    val capacityRating: String,
    val capacityUnits: Double,
    val fuelType: String = "DIESEL",
    val fuelCapacityLitres: Double = 0.0,
    var fuelCurrentLitres: Double = 0.0,
    var readiness: Readiness = Readiness.READY,
    var operationalStatus: OperationalStatus = OperationalStatus.AVAILABLE,
    var operatorStaffId: String? = null,
    var assignedMissionId: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    val isMilitary: Boolean = false,
    var classification: String = "UNCLASSIFIED"
)
