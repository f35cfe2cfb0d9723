package lk.gov.dmc.sldms.mobile

// ── Mission Objective Progress Tracker ────────────────────────────────────────

data class MissionObjectiveItem(
    val id: String,
    val sequenceOrder: Int,
    val title: String,
    val description: String = "",
    var isCompleted: Boolean = false,
    var completedAtUnix: Long? = null,
    var completedByCallsign: String? = null
)
