package lk.gov.dmc.sldms.mobile.core

/** Response envelope for swarm calls. */
data class SwarmResponse(
    val success: Boolean,
    val statusCode: Int,
    val body: String,
    val nodeUrl: String,
    val latencyMs: Long,
    val errorMessage: String? = null
)
