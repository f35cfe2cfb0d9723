package lk.gov.dmc.sldms.mobile

/**
 * Mission work-package as used by the mobile app.
 */
data class MissionEntity(
    val id: String,
    val code: String,
    val title: String,
    val targetPlace: String,
    val targetGNPcode: String,
    /** Current execution status. */
    var status: MissionExecutionStatus = MissionExecutionStatus.APPROVED,
    /** Objectives of this mission. */
    val objectives: MutableList<MissionObjectiveItem> = mutableListOf(),
    /** Callouts referencing this mission. */
    val callouts: MutableList<MissionCallout> = mutableListOf(),
)
