package lk.gov.dmc.sldms.mobile

// ============================================================
// MISSION CALLOUT
// ============================================================
data class MissionCallout(
    val missionId: String,
    val missionCode: String,
    val missionTitle: String,
    val unitName: String,
    val commandingOfficer: String,
    val assignedRole: MissionMemberRole,
    val targetPlace: String,
    val targetGNPcode: String,
    val priority: String = "CRITICAL",
    var status: String = "INVITED",
    var responseReason: String? = null,
    var respondedAtUnix: Long? = null,
    val etaMinutes: Int = 5
)
