package lk.gov.dmc.sldms.mobile

/**
 * Mission execution lifecycle state.
 */
enum class MissionExecutionStatus {
    DRAFT,

    REQUESTED,

    APPROVED,

    ASSEMBLING,

    /**
     * First of three states in which isTrackingPermitted returns true.
     */
    DEPLOYED,

    ON_SCENE,

    RETURNING,

    /**
     * Tracking is not permitted from here on.
     */
    COMPLETED,

    ABORTED;

    /** True while the team is deployed, on scene or returning. */
    fun isTrackingPermitted(): Boolean = this == DEPLOYED || this == ON_SCENE || this == RETURNING
}
