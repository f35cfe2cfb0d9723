package lk.gov.dmc.sldms.mobile

/**
 * Default SMS gateway of MissionExecutionManager: records each frame in
 * transmittedGatewayFrames as (gateway, frame) and reports it sent.
 */
object DefaultMissionSmsGatewayTransport : MissionExecutionManager.MissionSmsGatewayTransport {
    override fun sendSmsFrame(gatewayNumber: String, frame: String): Boolean {
        MissionExecutionManager.transmittedGatewayFrames.add(gatewayNumber to frame)
        return true
    }
}
