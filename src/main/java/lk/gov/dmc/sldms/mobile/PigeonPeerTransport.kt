package lk.gov.dmc.sldms.mobile

/**
 * Interface for peer-to-peer envelope transport.
 */
interface PigeonPeerTransport {
    /** Broadcast an envelope to peers. */
    fun broadcast(envelope: PigeonEnvelope): Boolean
    /** Register callback for incoming envelopes from peers. */
    fun registerReceiver(listener: (PigeonEnvelope) -> Unit)
    /** Stop listening. */
    fun unregisterReceiver()
}
