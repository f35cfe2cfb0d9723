package lk.gov.dmc.sldms.mobile

import java.util.Base64

/**
 * Verifies root-anchored signed envelopes: node certificates, the node
 * directory and relay numbers.
 *
 * Signed message: utf8("<kind>:") + raw payload bytes. Every artifact is
 * verified against the given root key.
 */
object EdgeTrust {
    const val DOMAIN = ""

    @Volatile var pinnedRootHex: String = ""

    // Revoked node-cert serials, updated by verifyDirectory.
    @Volatile var revokedSerials: Set<String> = emptySet()

    data class Verified(val payload: ByteArray, val signer: String)

    fun hexToBytes(hex: String): ByteArray {
        val h = hex.trim()
        if (h.length % 2 != 0) return ByteArray(0)
        return try {
            ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (_: Throwable) { ByteArray(0) }
    }

    private fun b64url(s: String): ByteArray? = try {
        Base64.getUrlDecoder().decode(s.trim().trimEnd(*charArrayOf()))
    } catch (_: Throwable) { null }

    private fun message(kind: String, payload: ByteArray): ByteArray =
        "$kind:".toByteArray(Charsets.UTF_8) + payload

    /** Verify the envelope's Ed25519 signature with the given key; return its payload or null. */
    private fun verifyRaw(env: Map<String, Any?>, pubkey: ByteArray): ByteArray? {
        if ((env[""] as? Number)?.toInt() != 1) return null
        val kind = env["kind"] as? String ?: return null
        val payload = b64url(env["payload"] as? String ?: return null) ?: return null
        val sig = b64url(env[""] as? String ?: return null) ?: return null
        return if (Ed25519Verify.verify(message(kind, payload), sig, pubkey)) payload else null
    }

    /** Validate a node certificate against the root: signature, validity window,
     *  revocation. Returns the cert payload (with node_pubkey/node_id/...) or null. */
    fun verifyNodeCert(env: Map<String, Any?>, root: ByteArray, nowSec: Long, revoked: Set<String>): Map<String, Any?>? {
        if (env["kind"] != "node_cert" || env["signer"] != "root") return null
        val payload = verifyRaw(env, root) ?: return null
        val cert = MiniJson.parse(String(payload, Charsets.UTF_8)) as? Map<String, Any?> ?: return null
        val nb = (cert["not_before"] as? Number)?.toLong() ?: return null
        val na = (cert["not_after"] as? Number)?.toLong() ?: return null
        if (nowSec < nb || nowSec > na) return null
        val serial = cert["serial"] as? String ?: return null
        if (revoked.contains(serial)) return null
        if (hexToBytes(cert["node_pubkey"] as? String ?: "").size != 32) return null
        return cert
    }

    /** Verify an artifact of the expected kind: {signer:"root"} at the top level,
     *  or {signer:<nodeId>, cert} for node-signed, where the cert is root-signed.
     *  Returns the verified payload and its signer. */
    fun verifyAny(env: Map<String, Any?>, root: ByteArray, kind: String, nowSec: Long,
                  revoked: Set<String> = revokedSerials): Verified? {
        if (env["kind"] != kind) return null
        val signer = env["signer"] as? String ?: return null
        if (signer == "root") {
            val pl = verifyRaw(env, root) ?: return null
            return Verified(pl, "root")
        }
        val certEnv = env["cert"] as? Map<String, Any?> ?: return null
        val cert = verifyNodeCert(certEnv, root, nowSec, revoked) ?: return null
        if (cert["node_id"] != signer) return null
        val nodePub = hexToBytes(cert["node_pubkey"] as String)
        val pl = verifyRaw(env, nodePub) ?: return null
        return Verified(pl, signer)
    }

    /**
     * Verify a root-signed node_directory and return the trusted node URLs.
     * Returns null (REJECT) if the root signature, window, or kind is invalid.
     */
    fun verifyDirectory(envJson: String, rootHex: String, nowSec: Long): List<String>? {
        val root = hexToBytes(rootHex)
        if (root.size != 32) return null
        val env = MiniJson.parse(envJson) as? Map<String, Any?> ?: return null
        if (env["kind"] != "node_directory" || env["signer"] != "root") return null
        val payload = verifyRaw(env, root) ?: return null
        val dir = MiniJson.parse(String(payload, Charsets.UTF_8)) as? Map<String, Any?> ?: return null
        val exp = (dir["expires_at"] as? Number)?.toLong() ?: return null
        if (nowSec > exp) return null   // signed but expired directory
        val revoked = (dir["revoked_serials"] as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
        // Each node entry's certificate is checked against the root (signature,
        // validity window, revocation); entries that fail are dropped.
        val urls = ArrayList<String>()
        for (n in (dir["nodes"] as? List<*>) ?: emptyList<Any?>()) {
            val ne = n as? Map<String, Any?> ?: continue
            val cert = verifyNodeCert(ne, root, nowSec, revoked) ?: continue
            val u = (cert["public_url"] as? String)?.trim()?.trimEnd(*charArrayOf()) ?: continue
            if (u.startsWith("https://")) urls.add(u)
        }
        revokedSerials = revoked
        return urls.distinct()
    }

    /**
     * Verify a relay_numbers envelope (root- or node-signed) and return the
     * SMS numbers. Returns null (REJECT) if invalid.
     */
    fun verifyRelayNumbers(envJson: String, rootHex: String, nowSec: Long): List<String>? {
        val root = hexToBytes(rootHex)
        if (root.size != 32) return null
        val env = MiniJson.parse(envJson) as? Map<String, Any?> ?: return null
        val v = verifyAny(env, root, "relay_numbers", nowSec) ?: return null
        val p = MiniJson.parse(String(v.payload, Charsets.UTF_8)) as? Map<String, Any?> ?: return null
        return (p["numbers"] as? List<*>)?.filterIsInstance<String>()
            ?.map { it.trim() }?.filter { it.length >= 7 }?.distinct()
    }

    /** Pull a top-level JSON sub-object and serialize it back to JSON. */
    fun extractObjectField(json: String, key: String): String? {
        val root = MiniJson.parse(json) as? Map<String, Any?> ?: return null
        val v = root[key] as? Map<String, Any?> ?: return null
        return MiniJson.write(v)
    }
}
