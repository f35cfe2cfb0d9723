package lk.gov.dmc.sldms.mobile

/**
 * One audit entry of ResourceAssetManager.
 */
data class AssetAuditLog(
    val id: String,
    val entityType: String,
    val entityId: String,
    val actorId: String,
    val action: String,
    val details: String
)
