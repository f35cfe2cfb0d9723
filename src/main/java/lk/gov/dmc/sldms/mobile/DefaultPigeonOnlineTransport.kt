package lk.gov.dmc.sldms.mobile

/**
 * Default online route of [PigeonRelayManager.flushCarriedFrames]: the carried frame goes to the
 * swarm nodes as a `pigeon_frame` submission through [SwarmNodeRouter.submitToSwarm], so the node
 * pool decides the target and [dmsUrl] is not used.
 */
object DefaultPigeonOnlineTransport : PigeonOnlineTransport {
    override fun submitFrame(encodedFrame: String, dmsUrl: String): Pair<Boolean, String?> =
        SwarmNodeRouter.submitToSwarm("pigeon_frame", "{\"encoded_frame\":\"${SwarmNodeRouter.esc(encodedFrame)}\"}")
}
