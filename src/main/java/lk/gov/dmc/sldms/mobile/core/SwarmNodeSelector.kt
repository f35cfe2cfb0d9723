/*
 * Forwards every swarm query and latency report to one SwarmClient, so all callers of this
 * singleton share that client instance.
 */
package lk.gov.dmc.sldms.mobile.core

/** Delegates swarm node selection to the default swarm client. */
object SwarmNodeSelector : ISwarmClient {
    /**
     * Read once when the object is first initialized, so any later reassignment of defaultInstance
     * is not seen here.
     */
    private val client = SwarmClient.defaultInstance

    override fun getActiveNodeUrl(): String = client.getActiveNodeUrl()
    override fun selectNearestHealthyNode(): SwarmNode? = client.selectNearestHealthyNode()
    override fun recordLatency(nodeId: String, latencyMs: Long) = client.recordLatency(nodeId, latencyMs)
    override fun getKnownNodes(): List<SwarmNode> = client.getKnownNodes()
}
