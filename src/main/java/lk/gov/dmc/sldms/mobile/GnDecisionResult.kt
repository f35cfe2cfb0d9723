package lk.gov.dmc.sldms.mobile

/** Outcome of a GN decision for a citizen. */
data class GnDecisionResult(
    val success: Boolean,
    val decision: String,
    val citizenId: String,
    val message: String,
)
