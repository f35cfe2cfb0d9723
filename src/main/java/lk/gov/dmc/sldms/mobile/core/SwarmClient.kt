/*
 * Keeps a list of swarm edge nodes, seeded from `MobileAppMain.SEED_NODE_URLS`, plus a set of
 * failed URLs, and picks the lowest-latency node that is neither degraded nor failed. Requests and
 * discovery walk the candidates in priority order, marking each node healthy or failed, and move
 * `activeUrl` to the first node that answers with a 2xx. Discovery accepts a node list only if it
 * carries an Ed25519 signature from the pinned root key, and otherwise tries an `EdgeTrust`
 * directory. A separate location-keyed cache holds context payloads. Node URLs are compared after
 * trimming and removing trailing slashes, and node-list access runs in blocks synchronized on
 * `knownNodes`.
 */
package lk.gov.dmc.sldms.mobile.core

import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import lk.gov.dmc.sldms.mobile.EdgeTrust
import lk.gov.dmc.sldms.mobile.MobileAppMain

/**
 * The transport and both timeouts are mutable properties, and every connection opened by the
 * request and discovery loops reads them at that moment.
 */
class SwarmClient(
    var transport: HttpTransport = DefaultHttpTransport,
    var connectTimeoutMs: Int = 4000,
    var readTimeoutMs: Int = 6500
) : ISwarmClient {

    /**
     * Ordered node list that also serves as the lock object for node state; list order breaks
     * latency ties in selection.
     */
    private val knownNodes = mutableListOf<SwarmNode>()
    /**
     * Holds normalized URLs that are skipped by healthy selection until `markNodeHealthy`,
     * `resetToSeeds`, pruning in `setKnownNodes`, or exhaustion in `selectNearestHealthyNode`
     * removes them.
     */
    private val failedNodes = mutableSetOf<String>()
    /**
     * A concurrent map, so the cache methods work without the node lock.
     */
    private val contextCache = ConcurrentHashMap<String, CachedContextEntry>()

    /**
     * Volatile so that request threads that write it and callers of `getActiveNodeUrl` see each
     * other's value without locking.
     */
    @Volatile
    private var activeUrl: String = DEFAULT_BOOTSTRAP_URL

    init {
        // Filling from seeds at construction means a new client can serve requests before any
        // discovery.
        resetToSeeds()
    }

    /**
     * Rebuilds from seeds alone, dropping learned nodes, latencies and failures; only https seeds
     * are kept, duplicates collapse by normalized URL, and with no usable seed `activeUrl` falls
     * back to `DEFAULT_BOOTSTRAP_URL`.
     */
    fun resetToSeeds() {
        synchronized(knownNodes) {
            knownNodes.clear()
            failedNodes.clear()
            MobileAppMain.SEED_NODE_URLS.forEach { seedUrl ->
                val clean = seedUrl.trim().trimEnd('/')
                if (clean.startsWith("https://")) {
                    if (knownNodes.none { it.publicUrl.trimEnd('/') == clean }) {
                        knownNodes.add(nodeFromUrl(clean))
                    }
                }
            }
            activeUrl = knownNodes.firstOrNull()?.publicUrl ?: DEFAULT_BOOTSTRAP_URL
        }
    }

    override fun getActiveNodeUrl(): String = activeUrl

    fun setActiveNodeUrl(url: String) {
        // Normalizes the URL but does not check it against the known list.
        activeUrl = url.trim().trimEnd('/')
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while other threads change
     * the list.
     */
    override fun getKnownNodes(): List<SwarmNode> = synchronized(knownNodes) { knownNodes.toList() }

    /**
     * Replaces the list, keeping a previous positive latency when the incoming entry has none:
     * previous 120 ms with incoming 0 gives 120 ms. Entries whose URL is blank after trimming are
     * dropped.
     */
    fun setKnownNodes(nodes: List<SwarmNode>) {
        synchronized(knownNodes) {
            val prevByUrl = knownNodes.associateBy { it.publicUrl.trimEnd('/') }
            knownNodes.clear()
            nodes.forEach { n ->
                val norm = n.publicUrl.trim().trimEnd('/')
                if (norm.isNotEmpty()) {
                    val prev = prevByUrl[norm]
                    val merged = if (n.latencyMs <= 0L && prev != null && prev.latencyMs > 0L) {
                        n.copy(publicUrl = norm, latencyMs = prev.latencyMs)
                    } else {
                        n.copy(publicUrl = norm)
                    }
                    knownNodes.add(merged)
                }
            }
            // Prunes failures for URLs that are no longer listed, so the failed set cannot grow
            // with stale entries.
            failedNodes.retainAll(knownNodes.map { it.publicUrl.trimEnd('/') }.toSet())
            // Calls the selector inside this same lock, which works because JVM monitors are
            // reentrant; `activeUrl` changes only when a node is returned.
            selectNearestHealthyNode()?.let { activeUrl = it.publicUrl }
        }
    }

    fun setKnownNodeUrls(urls: List<String>) {
        // Seeds are always put first, so a node list built from URLs still contains them. Only
        // https URLs survive, and each appears once.
        val mergedUrls = (MobileAppMain.SEED_NODE_URLS + urls)
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") }
            .distinct()

        if (mergedUrls.isEmpty()) return
        // Existing entries are passed to `nodeFromUrl`, so node IDs and other fields already
        // learned for a URL carry over.
        val existingByUrl = getKnownNodes().associateBy { it.publicUrl.trimEnd('/') }
        val nodes = mergedUrls.map { nodeFromUrl(it, existingByUrl[it]) }
        setKnownNodes(nodes)
    }

    /**
     * Only adds to the failed set; `activeUrl` is left as it is.
     */
    fun markNodeFailed(url: String) {
        val normalized = url.trim().trimEnd('/')
        synchronized(failedNodes) { failedNodes.add(normalized) }
    }

    /**
     * Clears the failure mark, and updates latency only when the URL is in the list; for an
     * unknown URL only the failed set changes.
     */
    fun markNodeHealthy(url: String, latencyMs: Long) {
        val normalized = url.trim().trimEnd('/')
        synchronized(knownNodes) {
            failedNodes.remove(normalized)
            val idx = knownNodes.indexOfFirst { it.publicUrl.trimEnd('/') == normalized }
            if (idx >= 0) {
                knownNodes[idx] = knownNodes[idx].copy(latencyMs = latencyMs)
            }
        }
    }

    /**
     * Matches on node ID or on the exact, non-normalized `publicUrl`; with no match nothing
     * changes, and the failed set is never touched here.
     */
    override fun recordLatency(nodeId: String, latencyMs: Long) {
        synchronized(knownNodes) {
            val idx = knownNodes.indexOfFirst { it.nodeId == nodeId || it.publicUrl == nodeId }
            if (idx >= 0) {
                knownNodes[idx] = knownNodes[idx].copy(latencyMs = latencyMs)
            }
        }
    }

    /**
     * Among nodes that are not degraded and not failed, the one with the smallest positive latency
     * wins; latencies of 0 or below count as `Long.MAX_VALUE`. For latencies 0, 80 and 150 it
     * picks 80, and when none is measured the first in list order wins. It returns null only when
     * the list is empty, and if every node is degraded it still returns the first one.
     */
    override fun selectNearestHealthyNode(): SwarmNode? {
        synchronized(knownNodes) {
            val healthy = knownNodes.filter { !it.degraded && !failedNodes.contains(it.publicUrl.trimEnd('/')) }
            return if (healthy.isEmpty()) {
                // Failovers were exhausted, clear failures to allow retries
                failedNodes.clear()
                knownNodes.filter { !it.degraded }
                    .minByOrNull { if (it.latencyMs > 0) it.latencyMs else Long.MAX_VALUE }
                    ?: knownNodes.firstOrNull()
            } else {
                healthy.minByOrNull { if (it.latencyMs > 0) it.latencyMs else Long.MAX_VALUE }
                    ?: healthy.firstOrNull()
            }
        }
    }

    /**
     * Builds a prioritized execution list of available nodes for deterministic failovers.
     */
    fun getCandidateNodesInPriorityOrder(): List<SwarmNode> {
        // Healthy nodes are sorted by latency, with unmeasured ones last, and the stable sort
        // keeps list order among ties; degraded or failed nodes follow in list order. Unlike the
        // selector, this never clears failures.
        synchronized(knownNodes) {
            val healthy = knownNodes.filter { !it.degraded && !failedNodes.contains(it.publicUrl.trimEnd('/')) }
                .sortedBy { if (it.latencyMs > 0) it.latencyMs else Long.MAX_VALUE }
            
            val degradedOrFailed = knownNodes.filter { it !in healthy }
            return healthy + degradedOrFailed
        }
    }

    /**
     * Unified HTTP calls that execute against prioritized candidate gateways, retrying on failure.
     */
    fun executeRequestWithFailover(
        path: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null
    ): SwarmResponse {
        // The candidate order is fixed once per call, so failures marked during the loop do not
        // reorder this attempt.
        val candidates = getCandidateNodesInPriorityOrder()
        if (candidates.isEmpty()) {
            return SwarmResponse(
                success = false,
                statusCode = 0,
                body = "",
                nodeUrl = "",
                latencyMs = -1L,
                errorMessage = "No swarm nodes available"
            )
        }

        var lastError: String? = null
        for (node in candidates) {
            val nodeUrl = node.publicUrl.trimEnd('/')
            val fullUrlStr = "$nodeUrl$path"
            // The elapsed time covers opening the connection, writing the body and getting the
            // status, but not reading the response body.
            val startTime = System.currentTimeMillis()

            var conn: HttpURLConnection? = null
            try {
                conn = transport.openConnection(URL(fullUrlStr))
                conn.requestMethod = method
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.setRequestProperty("Accept", "application/json")
                // Caller headers are applied after `Accept`, so a caller can override it.
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

                // The body is sent only for POST and PUT; for other methods it is ignored.
                if (body != null && (method == "POST" || method == "PUT")) {
                    conn.doOutput = true
                    conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
                }

                // Reading `responseCode` is what sends the request and waits for the status line.
                val code = conn.responseCode
                val elapsed = System.currentTimeMillis() - startTime

                // On a 2xx the node's latency is recorded and `activeUrl` moves to it, so later
                // reads of the active URL follow the node that worked last.
                if (code in 200..299) {
                    val respBody = conn.inputStream.bufferedReader().use { it.readText() }
                    markNodeHealthy(nodeUrl, elapsed)
                    activeUrl = nodeUrl
                    return SwarmResponse(
                        success = true,
                        statusCode = code,
                        body = respBody,
                        nodeUrl = nodeUrl,
                        latencyMs = elapsed
                    )
                } else {
                    // Any non-2xx status, including 4xx, counts as a node failure and moves on to
                    // the next candidate.
                    markNodeFailed(nodeUrl)
                    lastError = "HTTP $code from $nodeUrl"
                }
            } catch (e: Exception) {
                // Any exception, such as a bad URL, a timeout or an I/O error, marks the node
                // failed and moves on.
                markNodeFailed(nodeUrl)
                lastError = "${e.javaClass.simpleName}: ${e.message}" + "" + nodeUrl
            } finally {
                // Errors from `disconnect` are swallowed, so cleanup cannot replace the outcome of
                // the attempt.
                try {
                    conn?.disconnect()
                } catch (_: Throwable) {
                }
            }
        }

        // Only the error from the last node tried is reported.
        return SwarmResponse(
            success = false,
            statusCode = 0,
            body = "",
            nodeUrl = "",
            latencyMs = -1L,
            errorMessage = lastError ?: "All swarm nodes failed"
        )
    }

    /**
     * Attempts discovery by connecting and querying each active candidate.
     */
    fun discoverNodesFromSeeds(discoveryPath: String = "/api/v1/swarm/nodes"): Boolean {
        // Candidates are the current priority list followed by seeds, limited to https and
        // deduplicated, so seeds are tried even after they fail.
        val candidateUrls = (getCandidateNodesInPriorityOrder().map { it.publicUrl } + MobileAppMain.SEED_NODE_URLS)
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") }
            .distinct()

        for (nodeUrl in candidateUrls) {
            val startTime = System.currentTimeMillis()
            var conn: HttpURLConnection? = null
            try {
                conn = transport.openConnection(URL("$nodeUrl$discoveryPath"))
                conn.requestMethod = "GET"
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.setRequestProperty("Accept", "application/json")

                val code = conn.responseCode
                val elapsed = System.currentTimeMillis() - startTime

                // A 2xx body is first checked as a signed node list; if that yields nothing, it is
                // checked as a signed directory.
                if (code in 200..299) {
                    val respBody = conn.inputStream.bufferedReader().use { it.readText() }
                    val parsedNodes = parseAndVerifySwarmNodes(respBody).getOrNull()
                    if (!parsedNodes.isNullOrEmpty()) {
                        val existingByUrl = getKnownNodes().associateBy { it.publicUrl.trimEnd('/') }
                        val mergedMap = mutableMapOf<String, SwarmNode>()

                        // Seeds go into the map first, and parsed nodes with the same URL then
                        // overwrite them, so seeds are always present but server data wins.
                        MobileAppMain.SEED_NODE_URLS.forEach { seedUrl ->
                            val cleanSeed = seedUrl.trim().trimEnd('/')
                            if (cleanSeed.startsWith("https://")) {
                                mergedMap[cleanSeed] = nodeFromUrl(cleanSeed, existingByUrl[cleanSeed])
                            }
                        }

                        parsedNodes.forEach { n ->
                            val cleanUrl = n.publicUrl.trim().trimEnd('/')
                            if (cleanUrl.startsWith("https://")) {
                                mergedMap[cleanUrl] = n.copy(publicUrl = cleanUrl)
                            }
                        }

                        // `setKnownNodes` carries forward any previous positive latency;
                        // `markNodeHealthy` runs afterwards so the measured latency lands on the
                        // new list entry.
                        setKnownNodes(mergedMap.values.toList())
                        markNodeHealthy(nodeUrl, elapsed)
                        activeUrl = nodeUrl
                        return true
                    }

                    // The directory may be nested under `hx_directory` or may be the whole body,
                    // and it is verified against the pinned root at the current Unix time in
                    // seconds.
                    val dirJson = EdgeTrust.extractObjectField(respBody, "hx_directory") ?: respBody
                    val dirUrls = EdgeTrust.verifyDirectory(
                        dirJson,
                        EdgeTrust.pinnedRootHex,
                        System.currentTimeMillis() / 1000
                    )
                    if (!dirUrls.isNullOrEmpty()) {
                        // URLs from the directory are merged with seeds, and existing node data
                        // for those URLs is kept.
                        setKnownNodeUrls(dirUrls)
                        markNodeHealthy(nodeUrl, elapsed)
                        activeUrl = nodeUrl
                        return true
                    }
                    // A 2xx that yields neither verified form still counts as a failure of this
                    // node.
                    markNodeFailed(nodeUrl)
                } else {
                    markNodeFailed(nodeUrl)
                }
            } catch (e: Exception) {
                markNodeFailed(nodeUrl)
            } finally {
                try {
                    conn?.disconnect()
                } catch (_: Throwable) {
                }
            }
        }
        // Reached when no candidate yields verified nodes; the node list is unchanged apart from
        // failure marks.
        return false
    }

    /**
     * Caches the served live data context with time indexing.
     */
    fun cacheContext(lat: Double, lon: Double, payloadJson: String, originalUpdatedAt: String = "") {
        // Writing a second payload for the same key replaces the first, and the time stamp comes
        // from the local clock.
        val key = locationKey(lat, lon)
        contextCache[key] = CachedContextEntry(
            payloadJson = payloadJson,
            cachedAtMs = System.currentTimeMillis(),
            originalUpdatedAt = originalUpdatedAt,
            lat = lat,
            lon = lon
        )
    }

    /**
     * Retrieves cached context. Matches the exact grid key, or falls back to the closest
     * cached entry within 2.2 kilometers.
     */
    fun getCachedContext(lat: Double, lon: Double): CachedContextEntry? {
        // An exact-key hit is returned only if it is also within `MAX_CACHE_RADIUS_KM`. Otherwise
        // every entry is scanned, using a cheap degree box before the haversine distance, and the
        // nearest match is returned, or null if none matches.
        val key = locationKey(lat, lon)
        val exact = contextCache[key]
        if (exact != null && LocationCoordinateUtils.haversineKm(lat, lon, exact.lat, exact.lon) <= MAX_CACHE_RADIUS_KM) {
            return exact
        }

        // Spatial proximity match for fallbacks if off-grid drift occurs
        return contextCache.values
            .asSequence()
            .filter { entry ->
                abs(entry.lat - lat) <= MAX_CACHE_DEGREE_DELTA &&
                abs(entry.lon - lon) <= MAX_CACHE_DEGREE_DELTA &&
                LocationCoordinateUtils.haversineKm(lat, lon, entry.lat, entry.lon) <= MAX_CACHE_RADIUS_KM
            }
            .minByOrNull { entry ->
                LocationCoordinateUtils.haversineKm(lat, lon, entry.lat, entry.lon)
            }
    }

    fun clearCache() {
        contextCache.clear()
    }

    fun locationKey(lat: Double, lon: Double): String {
        return String.format(Locale.US, "", lat, lon)
    }

    /**
     * Regex-based and not a JSON parser: it takes the first `swarm_pubkey_hex` (64 hex characters,
     * 32 bytes) and the first `signature_hex` (128 hex characters, 64 bytes) found anywhere in the
     * text. The key must equal `EdgeTrust.pinnedRootHex`, ignoring case, before the signature is
     * checked.
     */
    fun parseAndVerifySwarmNodes(json: String): Result<List<SwarmNode>> {
        return try {
            val pubKeyMatch = Regex("\"swarm_pubkey_hex\"\\s*:\\s*\"([a-fA-F0-9]{64})\"").find(json)
            val sigMatch = Regex("\"signature_hex\"\\s*:\\s*\"([a-fA-F0-9]{128})\"").find(json)

            if (pubKeyMatch == null || sigMatch == null) {
                return Result.failure(SecurityException("Missing swarm_pubkey_hex or signature_hex in swarm nodes payload"))
            }

            val pubKeyHex = pubKeyMatch.groupValues[1]
            val sigHex = sigMatch.groupValues[1]

            if (!pubKeyHex.equals(EdgeTrust.pinnedRootHex, ignoreCase = true)) {
                return Result.failure(SecurityException("Swarm nodes payload is not signed by the pinned root key"))
            }

            // The signed bytes are the text with the signature field removed. The first pattern
            // removes it with a leading comma, and the second removes it with an optional trailing
            // comma, so `{"a":1, "signature_hex":"…"}` becomes `{"a":1}`.
            val stripped = json.replace(Regex(",\\s*\"signature_hex\"\\s*:\\s*\"[a-fA-F0-9]{128}\""), "")
            val canonicalPayload = stripped.replace(Regex("\"signature_hex\"\\s*:\\s*\"[a-fA-F0-9]{128}\",?\\s*"), "").trim()

            val isValid = verifyEd25519Signature(
                data = canonicalPayload.toByteArray(Charsets.UTF_8),
                signatureBytes = hexToBytes(sigHex),
                pubKeyBytes = hexToBytes(pubKeyHex)
            )

            if (!isValid) {
                return Result.failure(SecurityException("Tampered signed payload: Ed25519 signature verification failed"))
            }

            val nodes = mutableListOf<SwarmNode>()
            // Matches only brace blocks with no nested braces that contain `node_id`, so a node
            // object holding a nested object is not picked up; blocks are read from the unstripped
            // text.
            val nodeObjPattern = Regex("\\{[^{}]*\"node_id\"[^{}]*\\}")
            for (m in nodeObjPattern.findAll(json)) {
                val block = m.value
                // Entries without `node_id` or `public_url` are skipped and not rejected.
                // `degraded` is true only for a literal `true`.
                val id = extractJsonField(block, "node_id") ?: continue
                val url = extractJsonField(block, "public_url") ?: continue
                val region = extractJsonField(block, "region")
                val lastSeen = extractJsonField(block, "last_seen") ?: ""
                val syncLag = extractJsonNumber(block, "sync_lag_seconds")?.toLong() ?: 0L
                val degraded = Regex("\"degraded\"\\s*:\\s*true").containsMatchIn(block)

                nodes.add(SwarmNode(id, url, region, lastSeen, syncLag, degraded))
            }

            // A verified payload with no usable node still fails, so callers never get an empty
            // success.
            if (nodes.isEmpty()) {
                return Result.failure(IllegalArgumentException("Empty nodes array in swarm payload"))
            }

            Result.success(nodes)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun extractJsonField(json: String, key: String): String? {
        val pattern = Regex("\"" + key + "")
        return pattern.find(json)?.groupValues?.get(1)
    }

    private fun extractJsonNumber(json: String, key: String): Double? {
        val pattern = Regex("\"" + key + "")
        return pattern.find(json)?.groupValues?.get(1)?.toDoubleOrNull()
    }

    companion object {
        const val DEFAULT_BOOTSTRAP_URL = "https://bootstrap.example"
        const val MAX_CACHE_RADIUS_KM = 2.2
        const val MAX_CACHE_DEGREE_DELTA = 0.02 // ~2.2km latitude difference grid offset

        /**
         * Built on first access, and `lazy` uses its synchronized mode by default, so all threads
         * share one instance.
         */
        val defaultInstance: SwarmClient by lazy {
            SwarmClient()
        }

        /**
         * The short ID is the first dot-separated label of the host, lowercased, so host
         * `Alpha.Beta.Gamma` gives `alpha`; a blank result becomes `edge`. An existing node keeps
         * all its fields, and only gets the short ID if its own ID is blank.
         */
        fun nodeFromUrl(rawUrl: String, existing: SwarmNode? = null): SwarmNode {
            val clean = rawUrl.trim().trimEnd('/')
            val shortId = clean
                .removePrefix("https://")
                .removePrefix("http://")
                .substringBefore("/")
                .substringBefore(".")
                .lowercase(Locale.US)
                .ifBlank { "edge" }

            return if (existing != null) {
                existing.copy(
                    nodeId = existing.nodeId.ifBlank { shortId },
                    publicUrl = clean
                )
            } else {
                SwarmNode(
                    nodeId = shortId,
                    publicUrl = clean,
                    region = when {
                        shortId == "" || shortId == "" -> "western"
                        else -> null
                    }
                )
            }
        }

        val ED25519_DER_PREFIX: ByteArray = byteArrayOf()

        /**
         * Returns false unless the signature is 64 bytes and the key is 32 bytes, and any
         * exception during key building or verification also gives false, so callers see a single
         * yes-or-no result.
         */
        fun verifyEd25519Signature(data: ByteArray, signatureBytes: ByteArray, pubKeyBytes: ByteArray): Boolean {
            if (signatureBytes.size != 64 || pubKeyBytes.size != 32) return false
            return try {
                // 12-byte DER header followed by the raw 32-byte public key
                val encoded = ByteArray(44)
                System.arraycopy(ED25519_DER_PREFIX, 0, encoded, 0, 12)
                System.arraycopy(pubKeyBytes, 0, encoded, 12, 32)

                val spec = X509EncodedKeySpec(encoded)
                val kf = KeyFactory.getInstance("")
                val pubKey = kf.generatePublic(spec)

                val verifier = Signature.getInstance("")
                verifier.initVerify(pubKey)
                verifier.update(data)
                verifier.verify(signatureBytes)
            } catch (t: Throwable) {
                false
            }
        }

        /**
         * Returns an empty array on odd length or on any pair that is not valid hex, so bad input
         * then fails the size checks in `verifyEd25519Signature`. `0aFF` becomes the bytes 10 and
         * -1.
         */
        fun hexToBytes(hex: String): ByteArray {
            val clean = hex.trim()
            val len = clean.length
            if (len % 2 != 0) return byteArrayOf()
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                val byteVal = clean.substring(i, i + 2).toIntOrNull(16) ?: return byteArrayOf()
                data[i / 2] = byteVal.toByte()
                i += 2
            }
            return data
        }

        fun bytesToHex(bytes: ByteArray): String {
            return bytes.joinToString("") { String.format("", it) }
        }

        /**
         * Helper to compute display relative time label.
         */
        fun formatRelativeTime(timestampMs: Long, nowMs: Long = System.currentTimeMillis()): String {
            val diffSec = maxOf(0L, (nowMs - timestampMs) / 1000)
            return when {
                diffSec < 60 -> "Updated just now"
                diffSec < 3600 -> "Updated " + diffSec / 60 + ""
                diffSec < 86400 -> "Updated " + diffSec / 3600 + ""
                else -> "Updated " + diffSec / 86400 + ""
            }
        }
    }
}
