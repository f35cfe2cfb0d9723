package lk.gov.dmc.sldms.mobile

// ============================================================
// MISSION AUDIT LOG ENTRY
// ============================================================
data class MissionAuditLogEntry(
    val timestampUnix: Long = System.currentTimeMillis() / 1000,
    val missionId: String,
    val actorId: String,
    val actorRole: String,
    val action: String,
    val previousState: String,
    val newState: String,
    val details: String
)
