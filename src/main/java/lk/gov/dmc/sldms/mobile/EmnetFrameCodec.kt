package lk.gov.dmc.sldms.mobile

import java.io.ByteArrayOutputStream

/**
 * EMNet P9 SMS frames. A frame is "SD1#" plus the base-80 text of
 * [ver<<4|type, dev(3), ctr(4), fragIndex, k, sealedLen(2), shard, CRC16], big-endian, the CRC
 * taken over all bytes before it. The shards are the Reed-Solomon split of the message body
 * sealed with ChaCha20-Poly1305 under the sender's default session key; indexes from k up are
 * parity, and any k shards of one message rebuild it. Bytes 0..7 in hex are the message id.
 */
object EmnetFrameCodec {
    private const val PREFIX = "SD1#"
    private const val HEADER = 12
    // ceil(sealed / 105) data shards keep a frame within 119 bytes, 157 characters: one GSM-7 SMS.
    // A frame that must go alone holds the whole sealed body as one shard, in a multi-part SMS.
    private const val MAX_SHARD = 105

    fun defaultDeviceSessionKey(deviceId: Int): ByteArray = EmnetCrypto.defaultDeviceSessionKey(deviceId)

    /** All frames of the message plus one parity frame; a short message is one frame that decodes alone. */
    fun encodeBurstWithParity(msg: P9Message): List<String> = encodeP9MessageFrames(msg, parityShards = 1)

    fun encodeP9MessageFrames(
        msg: P9Message,
        key: ByteArray = defaultDeviceSessionKey(msg.deviceId),
        parityShards: Int = 0,
        oneFrame: Boolean = false,
    ): List<String> {
        val plain = Io(null).also { body(msg, it) }.out.toByteArray()
        val sealed = EmnetCrypto.sealP9Aead(key, msg.version, msg.msgType, msg.deviceId, msg.counter, plain)
        val k = if (oneFrame) 1 else (sealed.size + MAX_SHARD - 1) / MAX_SHARD
        val (shards, sealedLen) = EmnetCrypto.encodeReedSolomonShards(sealed, k, parityShards)
        return shards.mapIndexed { index, shard ->
            val h = Io(null)
            h.i(1, ((msg.version and 0x0F) shl 4) or (msg.msgType and 0x0F))
            h.i(3, msg.deviceId)
            h.u(4, msg.counter)
            h.i(1, index)
            h.i(1, k)
            h.i(2, sealedLen)
            h.out.write(shard)
            h.i(2, EmnetCrypto.crc16Ccitt(h.out.toByteArray()))
            PREFIX + EmnetCrypto.encodeBase80(h.out.toByteArray())
        }
    }

    fun buildType5ReceiptFrame(myDeviceId: Int, counter: Long, ackedDeviceId: Int, ackedCounters: List<Long>): String =
        encodeP9MessageFrames(
            P9Message(msgType = 5, deviceId = myDeviceId, counter = counter, ackedDeviceId = ackedDeviceId, ackedCounters = ackedCounters),
            oneFrame = true,
        ).single()

    fun encodeCodebookFrame(code: String, placeId: String, note: String, deviceId: Int, counter: Long): String =
        encodeP9MessageFrames(
            P9Message(msgType = 1, deviceId = deviceId, counter = counter, code = code, wireCode = resolveWireCode(code), placeId = placeId, note = note),
            oneFrame = true,
        ).single()

    /** (situation code such as "PD-06", its 10-bit wire code). */
    fun resolveSituationWireCode(category: String, situation: String): Pair<String, Int> {
        val code = CodebookHierarchy.normalizeSituationCode(situation, category)
        return code to GeneratedCodebookCatalogue.resolveWireCode(code)
    }

    fun resolveNeedIndex(needCodeOrLabel: String): Int = CodebookHierarchy.resolveNeed(needCodeOrLabel).index

    /** Mission (MS-nn) and tactical order (ORD-nn) codes first, then the catalogue. */
    fun resolveWireCode(code: String): Int =
        MissionSMSCode.fromCode(code)?.wireCode
            ?: TacticalOrderCode.fromCode(code)?.wireCode
            ?: GeneratedCodebookCatalogue.resolveWireCode(code)

    fun wireCodeToDisplay(wireCode: Int): String =
        MissionSMSCode.entries.firstOrNull { it.wireCode == wireCode }?.code
            ?: TacticalOrderCode.entries.firstOrNull { it.wireCode == wireCode }?.code
            ?: GeneratedCodebookCatalogue.wireCodeToDisplay(wireCode)

    /** Throws on text that is not a frame; a damaged frame parses with crcValid = false. */
    fun parseP9Fragment(frame: String): ParsedFragment {
        val text = frame.trim()
        require(text.startsWith(PREFIX)) { "Not an EMNet P9 frame" }
        val b = EmnetCrypto.decodeBase80(text.substring(PREFIX.length))
        require(b.size > HEADER + 2) { "EMNet P9 frame too short" }
        val crcAt = b.size - 2
        val r = Io(b)
        val vt = r.i(1, 0)
        val expectedCrc = Io(b.copyOfRange(crcAt, b.size)).i(2, 0)
        val actualCrc = EmnetCrypto.crc16Ccitt(b.copyOf(crcAt))
        return ParsedFragment(
            vt shr 4, vt and 0x0F, r.i(3, 0), r.u(4, 0), b.copyOf(8).joinToString("") { "%02X".format(it) },
            r.i(1, 0), r.i(1, 0), r.i(2, 0), b.copyOfRange(HEADER, crcAt), expectedCrc, actualCrc, expectedCrc == actualCrc,
        )
    }

    /** Throws while fewer than k CRC-valid fragments of the first message are present. */
    fun reassembleAndDecodeP9Frames(frames: List<String>): P9Message {
        val parts = frames.mapNotNull { runCatching { parseP9Fragment(it) }.getOrNull()?.takeIf { p -> p.crcValid } }
        val f = parts.firstOrNull() ?: throw IllegalArgumentException("No valid EMNet P9 frame")
        val shards = parts.filter { it.messageIdHex == f.messageIdHex }.associate { it.fragIndex to it.shard }
        val sealed = EmnetCrypto.reconstructReedSolomon(shards, f.fragTotalK, f.totalSealedLen)
        val plain = EmnetCrypto.openP9Aead(defaultDeviceSessionKey(f.deviceId), f.version, f.msgType, f.deviceId, f.counter, sealed)
        return body(P9Message(f.version, f.msgType, f.deviceId, f.counter, f.messageIdHex), Io(plain))
    }

    /** Header fields of one frame; never throws, and anything that is not a frame gives isSdFrame = false. */
    fun inspectFrame(frame: String): FrameInspection {
        val p = runCatching { parseP9Fragment(frame) }.getOrNull() ?: return FrameInspection(isSdFrame = false)
        return FrameInspection(true, p.crcValid, p.version, p.msgType, p.deviceId, p.counter, p.fragIndex, p.fragTotalK)
    }

    fun isTrustedGatewaySender(sender: String, trustedGateways: List<String>): Boolean {
        val s = RelayNumbersManager.normalizePhone(sender)
        return s.isNotEmpty() && trustedGateways.any { RelayNumbersManager.normalizePhone(it) == s }
    }

    /** True when the YAML's `version: N` line names the expected version. */
    fun verifyCodebookYamlVersion(yamlText: String, expectedVersion: Int): Boolean =
        Regex("(?m)^\\s*version:\\s*(\\d+)").find(yamlText)?.groupValues?.get(1)?.toIntOrNull() == expectedVersion

    /**
     * The body layout per msgType, written once for both directions: with [io] writing, each call
     * writes the field of [m]; with [io] reading, it returns the field read and ignores [m]'s value.
     */
    private fun body(m: P9Message, io: Io): P9Message = with(io) {
        when (m.msgType) {
            1, 2 -> m.copy(
                wireCode = i(2, m.wireCode), code = s(m.code), placeId = s(m.placeId), accessMod = i(1, m.accessMod),
                urgencyMod = i(1, m.urgencyMod), affectedCnt = i(2, m.affectedCnt), trappedCnt = i(2, m.trappedCnt), note = s(m.note),
            )
            3 -> m.copy(
                needIndex = i(1, m.needIndex), urgencyMod = i(1, m.urgencyMod), beneficiaryCnt = i(2, m.beneficiaryCnt),
                quantity = i(2, m.quantity), latE5 = sx(4, m.latE5), lonE5 = sx(4, m.lonE5), placeId = s(m.placeId), note = s(m.note),
            )
            4 -> m.copy(
                taskStatus = i(1, m.taskStatus), progressPct = i(1, m.progressPct), latE5 = sx(4, m.latE5), lonE5 = sx(4, m.lonE5),
                refCode = s(m.refCode), code = s(m.code), note = s(m.note),
            )
            5 -> m.copy(
                ackedDeviceId = i(4, m.ackedDeviceId), receiptStatus = i(1, m.receiptStatus),
                ackedCounters = list(m.ackedCounters, 0L) { u(4, it) }, refCode = s(m.refCode),
            )
            6 -> m.copy(
                needIndex = i(1, m.needIndex), quantity = i(2, m.quantity), etaMinutes = i(2, m.etaMinutes), pickupPoint = s(m.pickupPoint),
                contactCode = s(m.contactCode), refCode = s(m.refCode), code = s(m.code),
            )
            7 -> m.copy(
                instructionIndex = i(1, m.instructionIndex), alertLevel = i(1, m.alertLevel), areaCode = s(m.areaCode),
                shortText = s(m.shortText), code = s(m.code), title = tri(m.title), summary = tri(m.summary),
            )
            8 -> m.copy(
                codebookVersion = i(2, m.codebookVersion), keyRotationEpoch = i(4, m.keyRotationEpoch),
                gatewayNumbers = list(m.gatewayNumbers, "") { s(it) },
            )
            9 -> m.copy(hasCoords = b(m.hasCoords), latE5 = sx(4, m.latE5), lonE5 = sx(4, m.lonE5), pinnedGns = list(m.pinnedGns, "") { s(it) })
            10 -> m.copy(
                gnPcode = s(m.gnPcode), atRisk = b(m.atRisk), alertLevel = i(1, m.alertLevel), alertLabel = s(m.alertLabel),
                gaugeStatusIdx = i(1, m.gaugeStatusIdx), gaugeTrendIdx = i(1, m.gaugeTrendIdx), depthCm = i(2, m.depthCm),
                tempC = tenths(m.tempC), rainMm = tenths(m.rainMm), windKmh = i(2, m.windKmh), humidityPct = i(1, m.humidityPct),
                uvTenths = i(2, m.uvTenths), gaugeLevelCm = sx(2, m.gaugeLevelCm), gaugePlus24Cm = sx(2, m.gaugePlus24Cm),
                safeShelterCount = i(2, m.safeShelterCount), etaMinutes = i(2, m.etaMinutes), gaugeLabel = s(m.gaugeLabel),
                shelterLabel = s(m.shelterLabel),
                ctxPins = list(m.ctxPins, CtxPinSummary()) {
                    CtxPinSummary(s(it.gnPcode), b(it.atRisk), i(1, it.alertLevel), tenths(it.tempC), tenths(it.rainMm))
                },
            )
            11 -> m.copy(
                authKind = i(1, m.authKind), roleIdx = i(1, m.roleIdx), simSlot = i(1, m.simSlot), issuedEpochSec = u(4, m.issuedEpochSec),
                challengeNonce = raw(m.challengeNonce, 8), phoneHmac8 = raw(m.phoneHmac8, 8), identity = s(m.identity),
                secretOrToken = s(m.secretOrToken), gnPcode = s(m.gnPcode),
            )
            else -> m.copy(code = s(m.code), note = s(m.note))
        }
    }

    /** Writes to [out] when [input] is null, else reads [input] from [pos]; each call returns the value. */
    private class Io(private val input: ByteArray?) {
        val out = ByteArrayOutputStream()
        private var pos = 0

        /** Unsigned big-endian n-byte integer. */
        fun u(n: Int, v: Long): Long {
            if (input == null) {
                for (shift in n - 1 downTo 0) out.write((v ushr (8 * shift)).toInt())
                return v
            }
            var r = 0L
            repeat(n) { r = (r shl 8) or (input[pos++].toLong() and 0xFF) }
            return r
        }

        fun i(n: Int, v: Int): Int = u(n, v.toLong()).toInt()

        /** Signed n-byte integer. */
        fun sx(n: Int, v: Int): Int = (i(n, v) shl (32 - 8 * n)) shr (32 - 8 * n)

        fun b(v: Boolean): Boolean = i(1, if (v) 1 else 0) != 0

        fun tenths(v: Double): Double = sx(2, Math.round(v * 10).toInt()) / 10.0

        fun raw(v: ByteArray, n: Int): ByteArray {
            if (input == null) return v.copyOf(n).also { out.write(it) }
            return input.copyOfRange(pos, pos + n).also { pos += n }
        }

        /** u8 byte length, then UTF-8 (cut at 255 bytes). */
        fun s(v: String): String {
            val bytes = v.toByteArray(Charsets.UTF_8)
            return String(raw(bytes, i(1, minOf(bytes.size, 255))), Charsets.UTF_8)
        }

        fun tri(v: TrilingualText): TrilingualText = TrilingualText(s(v.en), s(v.si), s(v.ta))

        /** u8 count, then the items. */
        fun <T> list(v: List<T>, zero: T, item: (T) -> T): List<T> =
            List(i(1, minOf(v.size, 255))) { item(v.getOrElse(it) { zero }) }
    }
}
