package lk.gov.dmc.sldms.mobile

/**
 * Result of parsing and verifying one fragment.
 */
data class ParsedFragment(
    val version: Int,
    val msgType: Int,
    val deviceId: Int,
    val counter: Long,
    val messageIdHex: String,
    val fragIndex: Int,
    val fragTotalK: Int,
    val totalSealedLen: Int,
    val shard: ByteArray,
    val expectedCrc: Int,
    val actualCrc: Int,
    val crcValid: Boolean
)
