package lk.gov.dmc.sldms.mobile.core

/** A relay node in the SLDMS swarm. */
data class SwarmNode(
    val nodeId: String,
    val publicUrl: String,
    val region: String? = null,
    val lastSeen: String = "",
    /** How many seconds behind in sync this node is. */
    val syncLagSeconds: Long? = 0,
    val degraded: Boolean = false,
    /** Measured latency in milliseconds; -1 = not yet measured. */
    var latencyMs: Long = -1
)
