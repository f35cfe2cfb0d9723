package lk.gov.dmc.sldms.mobile

// ============================================================
// MISSION CALL NOTIFICATION — Incoming mission assignment
// ============================================================
data class MissionCallNotification(
    val callId: String,
    val missionId: String,
    val missionCode: String,
    val priority: String,
    val summary: String,
    val targetGnDivision: String,
    val assignedRole: String = "RESPONDER",
    val deadlineMinutes: Int = 30,
    val receivedVia: String = "PUSH",
    val receivedAtUnix: Long = System.currentTimeMillis() / 1000,
    var acknowledged: Boolean = false
)
