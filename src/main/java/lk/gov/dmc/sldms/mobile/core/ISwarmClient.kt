package lk.gov.dmc.sldms.mobile.core

interface ISwarmClient {
    val activeNodeUrl: String
    val knownNodes: List<SwarmNode>

    /**
     * The result is nullable, so callers need a path for when no node is chosen.
     */
    fun selectNearestHealthyNode(): SwarmNode?
    fun recordLatency(nodeId: String, latencyMs: Long)
}
