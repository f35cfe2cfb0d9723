package lk.gov.dmc.sldms.mobile

/**
 * Network seam that fetches pending mission calls and sends acknowledgements.
 */
interface NoGmsTransport {
    fun fetchPendingCalls(dmsUrl: String, authToken: String): List<MissionCallNotification>
    fun sendCallAck(dmsUrl: String, authToken: String, callId: String, via: String): Boolean
}
