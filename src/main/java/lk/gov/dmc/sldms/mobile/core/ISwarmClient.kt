/*
 * Contract for reaching swarm nodes: list known ones, pick a nearest healthy one, record per-node
 * latency.
 */
package lk.gov.dmc.sldms.mobile.core

interface ISwarmClient {
    fun getActiveNodeUrl(): String
    fun getKnownNodes(): List<SwarmNode>

    fun selectNearestHealthyNode(): SwarmNode?
    fun recordLatency(nodeId: String, latencyMs: Long)
}
