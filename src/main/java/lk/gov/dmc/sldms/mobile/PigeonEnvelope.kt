/*
 * Wraps an encoded frame with relay metadata (TTL, hop limit and count, priority, carrying peer)
 * and converts it to and from a flat JSON object by hand, with no JSON library. `create` trims the
 * frame and derives `frameId` from its SHA-256, so identical frames get identical ids.
 * `incrementHop` returns a new copy at each relay, and `isExpired` and `isHopLimitReached` tell
 * callers when to stop forwarding.
 */
package lk.gov.dmc.sldms.mobile

import java.security.MessageDigest

/**
 * A wrapped frame with TTL, hop-count, and priority metadata.
 * Serialized to JSON for transport between peers.
 */
data class PigeonEnvelope(
    val frameId: String,            // SHA-256 short hash for dedup
    val encodedFrame: String,       // Original encoded frame
    val createdAtEpochMs: Long,
    val ttlSeconds: Long = DEFAULT_TTL_SECONDS,
    val hopLimit: Int = DEFAULT_HOP_LIMIT,
    val hopCount: Int = 0,
    val priority: Int = PRIORITY_CRITICAL,
    val sourcePeerId: String = "",  // Empty if originated locally
) {
    /**
     * Uses strict greater-than: with the 7200 s default, the envelope expires only once more than
     * 7,200,000 ms have passed since creation.
     */
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean =
        (nowMs - createdAtEpochMs) > (ttlSeconds * 1000)
    /**
     * With the default limit of 3, an envelope whose hopCount is 3 counts as exhausted.
     */
    val isHopLimitReached get() = hopCount >= hopLimit

    /**
     * Returns a copy rather than mutating, and overwrites sourcePeerId with the peer that carried
     * it.
     */
    fun incrementHop(carrierPeerId: String): PigeonEnvelope =
        copy(hopCount = hopCount + 1, sourcePeerId = carrierPeerId)

    fun toJson(): String {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled.
        val safeEncoded = encodedFrame.replace("\\", "\\\\").replace("\"", "\\\"")
        val safePeer = sourcePeerId.replace("\\", "\\\\").replace("\"", "\\\"")
        return "{" +
            "\"frame_id\":\"$frameId\"," +
            "\"encoded_frame\":\"$safeEncoded\"," +
            "\"created_at\":$createdAtEpochMs," +
            "\"ttl_seconds\":$ttlSeconds," +
            "\"hop_limit\":$hopLimit," +
            "\"hop_count\":$hopCount," +
            "\"priority\":$priority," +
            "\"source_peer_id\":\"$safePeer\"" +
            "}"
    }

    companion object {
        const val DEFAULT_TTL_SECONDS = 7200L   // 2 hours
        const val DEFAULT_HOP_LIMIT = 3
        const val PRIORITY_CRITICAL = 1
        const val PRIORITY_MEDIUM = 2
        const val PRIORITY_LOW = 3

        fun computeFrameId(encodedFrame: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Trimming here as well keeps surrounding whitespace from changing the id.
            val bytes = digest.digest(encodedFrame.trim().toByteArray())
            // Keeps the first 8 digest bytes, giving a 16-character lowercase hex id.
            return bytes.take(8).joinToString("") { "%02x".format(it) }
        }

        fun create(
            encodedFrame: String,
            priority: Int = PRIORITY_CRITICAL,
            ttlSeconds: Long = DEFAULT_TTL_SECONDS,
            hopLimit: Int = DEFAULT_HOP_LIMIT,
            createdAtEpochMs: Long = System.currentTimeMillis(),
        ) = PigeonEnvelope(
            frameId = computeFrameId(encodedFrame.trim()),
            encodedFrame = encodedFrame.trim(),
            createdAtEpochMs = createdAtEpochMs,
            ttlSeconds = ttlSeconds,
            hopLimit = hopLimit,
            hopCount = 0,
            priority = priority,
        )

        fun fromJson(jsonStr: String): PigeonEnvelope? = runCatching {
            val trimmed = jsonStr.trim()
            // Because runCatching is inline, this returns null from fromJson itself for blank
            // input.
            if (trimmed.isEmpty()) return null
            fun extractJsonString(json: String, key: String): String {
                val regex = Regex("\"$key\"\\s*:\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"")
                // A missing key yields an empty string, which the takeIf below rejects for the two
                // required fields.
                val match = regex.find(json) ?: return ""
                return match.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t")
            }
            fun extractJsonLong(json: String, key: String, default: Long): Long {
                // Matches only unsigned digits, so a missing key, a negative value or an
                // overflowing one falls back to the default.
                val regex = Regex("\"$key\"\\s*:\\s*([0-9]+)")
                return regex.find(json)?.groupValues?.get(1)?.toLongOrNull() ?: default
            }
            fun extractJsonInt(json: String, key: String, default: Int): Int {
                val regex = Regex("\"$key\"\\s*:\\s*([0-9]+)")
                return regex.find(json)?.groupValues?.get(1)?.toIntOrNull() ?: default
            }
            // A missing created_at defaults to the parse time. Any exception during parsing also
            // ends in null via getOrNull.
            PigeonEnvelope(
                frameId = extractJsonString(trimmed, "frame_id"),
                encodedFrame = extractJsonString(trimmed, "encoded_frame"),
                createdAtEpochMs = extractJsonLong(trimmed, "created_at", System.currentTimeMillis()),
                ttlSeconds = extractJsonLong(trimmed, "ttl_seconds", DEFAULT_TTL_SECONDS),
                hopLimit = extractJsonInt(trimmed, "hop_limit", DEFAULT_HOP_LIMIT),
                hopCount = extractJsonInt(trimmed, "hop_count", 0),
                priority = extractJsonInt(trimmed, "priority", PRIORITY_CRITICAL),
                sourcePeerId = extractJsonString(trimmed, "source_peer_id"),
            ).takeIf { it.frameId.isNotEmpty() && it.encodedFrame.isNotEmpty() }
        }.getOrNull()
    }
}
