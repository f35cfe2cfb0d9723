package lk.gov.dmc.sldms.mobile

/**
 * Result of delivering one frame, either online or through an SMS relay.
 */
sealed class PigeonDeliveryResult {
    data class DeliveredOnline(val frameId: String, val response: String) : PigeonDeliveryResult()
    data class DeliveredSms(val frameId: String, val relayNumber: String) : PigeonDeliveryResult()
    /**
     * Every outcome carries frameId, so results can be matched back to frames.
     */
    data class Failed(val frameId: String, val reason: String) : PigeonDeliveryResult()
}
