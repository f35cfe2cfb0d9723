package lk.gov.dmc.sldms.mobile

/** Header fields read from an inspected frame. */
data class FrameInspection(
    val isSdFrame: Boolean,
    val crcValid: Boolean = false,
    val version: Int = 0,
    val msgType: Int = 0,
    val deviceId: Int = 0,
    val counter: Long = 0L,
    val fragIndex: Int = 0,
    val fragTotal: Int = 1,
    val wireCode: Int = 0,
    val code: String = "",
    val placeId: String = "",
    val note: String = "",
)
