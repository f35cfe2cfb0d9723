package lk.gov.dmc.sldms.mobile.core

/** Transmission outcome. */
data class TransmissionResult(
    val success: Boolean,
    val channelUsed: CascadeChannel,
    val messageId: String? = null,
    val statusText: String = "",
    val error: String? = null,
    val latencyMs: Long = 0,
    /** Offline SMS frame, if any. */
    val smsFrame: String? = null,
    val awaitingCarrierConfirm: Boolean = false,
    /** Destination the message is meant for, if any. */
    val targetDestination: String? = null
)
