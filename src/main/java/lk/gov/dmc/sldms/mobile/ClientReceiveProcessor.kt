/*
 * Filters incoming SMS text by trusted sender and an "SD" prefix, parses each fragment and buffers
 * valid ones per message id until reassembly decodes. Decoded messages are stored newest first.
 * Type 8 messages replace the trusted gateway set. Every decoded message not of type 5 yields one
 * receipt frame, which is recorded against its sender. The gateway set, fragment buffer, decoded
 * list, receipt list and receipt counter persist across calls.
 */
package lk.gov.dmc.sldms.mobile

import java.io.IOException

class ClientReceiveProcessor(
    initialGatewayNumbers: List<String> = emptyList(),
    private val clientDeviceId: Int = 658188
) {
    /**
     * LinkedHashSet keeps insertion order and drops repeated numbers.
     */
    private val trustedGateways = LinkedHashSet<String>(initialGatewayNumbers)
    /**
     * Holds distinct raw fragment texts per message id. An entry is removed only after its message
     * decodes; ids that never complete stay.
     */
    private val fragmentBuffer = LinkedHashMap<String, MutableList<String>>()
    private val decodedMessageList = arrayListOf<P9Message>()
    private val generatedReceiptList = arrayListOf<Pair<String, String>>()
    /**
     * Post-incremented per receipt, so the first receipt uses 1.
     */
    private var nextReceiptCounter = 1L

    data class ReceiveResult(
        val accepted: Boolean,
        val reason: String,
        val decodedMessage: P9Message? = null,
        val receiptFrames: List<String> = emptyList()
    )

    /**
     * Each getter returns a fresh copy, so callers cannot change internal state through it.
     */
    val trustedGatewayNumbers: List<String>
        get() = trustedGateways.toList()

    val decodedMessages: List<P9Message>
        get() = decodedMessageList.toList()

    val generatedReceipts: List<Pair<String, String>>
        get() = generatedReceiptList.toList()

    fun updateGatewayNumbers(numbers: List<String>) {
        /**
         * Input such as [" a ", ""] becomes ["a"]. An all-blank list leaves the current set
         * untouched.
         */
        val cleaned = numbers.map { it.trim() }.filter { it.isNotEmpty() }
        if (cleaned.isNotEmpty()) {
            trustedGateways.clear()
            trustedGateways.addAll(cleaned)
        }
    }

    @Throws(IOException::class)
    fun isTrustedGateway(senderNumber: String): Boolean {
        return EmnetFrameCodec.isTrustedGatewaySender(senderNumber, trustedGateways.toList())
    }

    fun verifyBundledCodebookYaml(yamlText: String, expectedVersion: Int = 1): Boolean {
        return EmnetFrameCodec.verifyCodebookYamlVersion(yamlText, expectedVersion)
    }

    @Throws(IOException::class)
    fun onSmsReceivedResult(senderNumber: String, rawText: String): ReceiveResult {
        if (!isTrustedGateway(senderNumber)) {
            return ReceiveResult(false, "IGNORED_UNTRUSTED_SENDER")
        }

        val trimmed = rawText.trim()
        if (!trimmed.startsWith("SD")) {
            return ReceiveResult(false, "IGNORED_NON_SD")
        }

        val pf = try {
            EmnetFrameCodec.parseP9Fragment(trimmed)
        } catch (_: Exception) {
            return ReceiveResult(false, "INVALID_FRAGMENT")
        }
        if (!pf.crcValid) {
            return ReceiveResult(false, "CRC_MISMATCH")
        }

        // Matching is on exact trimmed text, so a resent identical SMS is not buffered twice.
        val pieces = fragmentBuffer.getOrPut(pf.messageIdHex) { mutableListOf() }
        if (!pieces.contains(trimmed)) {
            pieces += trimmed
        }

        // Any reassembly exception is read as incomplete: the fragments are kept and decoding is
        // retried with all pieces on each later fragment.
        val decoded = try {
            EmnetFrameCodec.reassembleAndDecodeP9Frames(pieces)
        } catch (_: Exception) {
            return ReceiveResult(true, "BUFFERING_FRAGMENTS")
        }
        fragmentBuffer.remove(pf.messageIdHex)
        // Inserting at index 0 keeps the list newest first.
        decodedMessageList.add(0, decoded)

        // Type 8 messages replace the trusted gateway list
        if (decoded.msgType == 8 && decoded.gatewayNumbers.isNotEmpty()) {
            trustedGateways.clear()
            trustedGateways.addAll(decoded.gatewayNumbers)
        }

        val receipts = mutableListOf<String>()
        // No receipt is built for type 5, the type the receipt builder is named for.
        if (decoded.msgType != 5) {
            val receiptFrame = EmnetFrameCodec.buildType5ReceiptFrame(
                clientDeviceId,
                nextReceiptCounter++,
                decoded.deviceId,
                listOf(decoded.counter)
            )
            generatedReceiptList += senderNumber to receiptFrame
            receipts += receiptFrame
        }

        return ReceiveResult(true, "DECODED", decoded, receipts)
    }

    @Throws(IOException::class)
    fun onSmsReceived(senderNumber: String, rawText: String): P9Message? {
        return onSmsReceivedResult(senderNumber, rawText).decodedMessage
    }

    fun getHierarchicalMessageSummaries(lang: String = "en"): List<String> {
        return decodedMessageList.map { formatMessageHierarchy(it, lang) }
    }

    companion object {
        /**
         * The companion summaries read only this instance, whose gateway list starts empty.
         */
        val defaultInstance = ClientReceiveProcessor()

        fun getHierarchicalMessageSummaries(lang: String = "en"): List<String> {
            return defaultInstance.getHierarchicalMessageSummaries(lang)
        }

        fun formatMessageHierarchy(m: P9Message, lang: String = "en"): String {
            // Types 1 and 2 fall back to the wire code's display form when the code is blank.
            // Other types use the title in the requested language, with English used when it is
            // blank.
            return when (m.msgType) {
                1, 2 -> {
                    val code = if (m.code.isBlank()) EmnetFrameCodec.wireCodeToDisplay(m.wireCode) else m.code
                    CodebookHierarchy.formatIncidentHierarchy("", code, lang)
                }
                3, 6 -> CodebookHierarchy.formatNeedHierarchy(m.needIndex.toString(), lang)
                else -> when (lang.trim().lowercase()) {
                    "si" -> m.title.si.ifBlank { m.title.en }
                    "ta" -> m.title.ta.ifBlank { m.title.en }
                    else -> m.title.en
                }
            }
        }
    }
}
