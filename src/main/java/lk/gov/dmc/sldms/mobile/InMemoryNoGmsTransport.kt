/*
 * Serves mission call notifications from an in-memory list and ignores the URL and token
 * arguments. Fetching returns the unacknowledged entries, and acknowledging flags the first
 * matching one.
 */
package lk.gov.dmc.sldms.mobile

class InMemoryNoGmsTransport : NoGmsTransport {

    val pendingQueue = mutableListOf<MissionCallNotification>()
    val acknowledgedCalls = mutableListOf<String>()

    override fun fetchPendingCalls(dmsUrl: String, authToken: String): List<MissionCallNotification> {
        return pendingQueue.filter { !it.acknowledged }
    }

    override fun sendCallAck(dmsUrl: String, authToken: String, callId: String, via: String): Boolean {
        // The id is recorded even when no queued call matches, and repeated ids are added again.
        acknowledgedCalls.add(callId)
        
        // Mark as acknowledged in the queue
        val index = pendingQueue.indexOfFirst { it.callId == callId }
        if (index >= 0) {
            pendingQueue[index].acknowledged = true
        }
        
        return true
    }
}
