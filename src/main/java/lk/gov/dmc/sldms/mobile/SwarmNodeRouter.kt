/*
 * Routes app submissions and citizen sign-ins to Hx swarm nodes over HTTPS, and falls back to
 * coded SMS frames sent to relay numbers and then to a pigeon store-and-forward envelope. Its node
 * state (knownNodes, failedNodes, activeNodeUrl) is shared by every HTTP path:
 * candidateNodesInOrder picks a primary node from a hash of a caller key, each 2xx reply makes
 * that node active and healthy, and each other failure marks it failed. The node list starts from
 * the seed URLs and can be replaced by a verified directory from bootstrap or discovery, which is
 * then saved in preferences together with the device id, the frame counter and the chosen tier.
 * Inbound relay SMS are reassembled into decoded frames or matched as acknowledgements, kept in a
 * short history and passed to registered listeners.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Context
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.SwarmClient

/**
 * Offline Swarm Resilience & SMS Cascade Fallback Engine.
 *
 * Hierarchy of delivery:
 * 1. Tier 1 – Data Network Swarm HTTP (Hx nodes)
 * 2. Tier 2 – Verified Direct SMS Relay (coded SD)
 * 3. Tier 3 – SMS Sending Pigeon Mode (Store & Forward)
 */
object SwarmNodeRouter {

    /**
     * One preference file holds the saved node list, the frame counter, the 24-bit device id and
     * the chosen transport tier.
     */
    private const val PREFS_NAME = "sldms_swarm_router_prefs"
    private const val KEY_KNOWN_NODES = "known_hx_nodes"
    private const val KEY_EMNET_COUNTER = "emnet_client_counter"
    private const val KEY_EMNET_DEVICE_ID = "emnet_client_device_id"
    private const val KEY_TRANSPORT_TIER = "transport_tier"
    /**
     * Used by sign-in, bootstrap, directory discovery and the single-pass submitToSwarm;
     * attachment uploads use the longer timeout below.
     */
    private const val DEFAULT_TIMEOUT_MS = 2500
    private const val ATTACHMENT_TIMEOUT_MS = 12000

    /** Upper bound of the per-attempt HTTP timeout inside [submitToSwarmWithRetryWindow]. */
    const val PER_ATTEMPT_HTTP_TIMEOUT_MS = 10_000

    /** Maximum pause between full round-robin rounds. */
    const val RETRY_ROUND_BACKOFF_MS = 2500L

    /** Default data-retry window used by [dispatchWithCascade]. */
    const val DATA_RETRY_WINDOW_MS = 60_000L

    /**
     * Set by loadPersistedKnownNodes even when the context is null or reading fails, so
     * ensurePersistedNodesLoaded loads at most once until resetForTests clears it.
     */
    @Volatile
    private var persistedNodesLoaded = false

    /**
     * Starts at 1000, the same default the preference read uses, so the in-memory and stored
     * counters begin in step; it serves when no context is given or preferences fail.
     */
    private val inMemoryCounter = AtomicLong(1000)
    /**
     * Fallback device id returned when no context is available; replaced by the stored id each
     * time preferences are read successfully.
     */
    @Volatile private var inMemoryDeviceId: Int = 0x3A7F21

    /**
     * Begins as a copy of the seed URLs; setKnownNodes rebuilds it under the object lock with
     * seeds first, so seeds stay in the list.
     */
    val knownNodes: MutableList<String> = MobileAppMain.SEED_NODE_URLS.toMutableList()
    /**
     * Holds URLs trimmed and without a trailing slash, matching knownNodes entries; listed nodes
     * are skipped when choosing a primary but still tried last in each round.
     */
    val failedNodes: MutableSet<String> = mutableSetOf()

    /**
     * Updated by selectActiveNode and by every HTTP path on a 2xx reply; getActiveBaseUrl and
     * activeNodeShortLabel read it.
     */
    @Volatile
    var activeNodeUrl: String = "https://h1.swarm.example"
        private set

    /**
     * Each dispatch or sign-in reads this once at its start, so a change during a call only
     * affects later calls.
     */
    @Volatile
    var transportTier: TransportTier = TransportTier.AUTO_CASCADE

    /**
     * Written on every return of dispatchWithCascade and signInWithCascade; the inbound ack
     * handler compares its first SMS frame with a received acknowledgement.
     */
    @Volatile
    var lastDispatchResult: CascadeDispatchResult? = null

    /**
     * Raw trimmed body of the most recent inbound message consumed either as a decoded frame or as
     * an acknowledgement.
     */
    @Volatile
    var lastAckReceived: String? = null

    /**
     * Only the reassembled-frame path sets this; plain acknowledgements leave the previous summary
     * in place.
     */
    @Volatile
    var lastAckSummaryText: String? = null

    // Multi-part SMS reassembly buffer (messageId -> fragIndex -> frame)
    private val inboundSdBuffer = mutableMapOf<String, MutableMap<Int, String>>()
    /**
     * Message ids already decoded; later fragments of those ids are consumed without being
     * processed again, and the set is capped at 256 entries.
     */
    private val processedInboundMsgIds = mutableSetOf<String>()

    /** In-memory history of DMS SMS Acknowledgements received. */
    val ackHistory = mutableListOf<DmsSmsAckRecord>()

    /** Listeners notified when a new DMS SMS Ack is received. */
    val ackListeners = mutableListOf<(DmsSmsAckRecord) -> Unit>()

    /**
     * labelEn and shortPill are the long and short UI texts; cycleTransportTier steps through the
     * entries in declaration order and wraps back to AUTO_CASCADE.
     */
    enum class TransportTier(val labelEn: String, val shortPill: String) {
        AUTO_CASCADE(
            labelEn = "Auto (Data → SMS Relay → Pigeon)",
            shortPill = "Auto 3-Tier",
        ),
        FORCE_DATA_HX_SWARM(
            labelEn = "Tier 1: Mobile/Wi-Fi Data (Hx Swarm)",
            shortPill = "Tier 1: Data",
        ),
        FORCE_DIRECT_SMS_RELAY(
            labelEn = "Tier 2: Direct to SMS Relay",
            shortPill = "Tier 2: SMS Relay",
        ),
        FORCE_PIGEON_MODE(
            labelEn = "Tier 3: Pigeon Mode (Store & Forward)",
            shortPill = "Tier 3: Pigeon",
        ),
    }

    /**
     * sentData is either the recovered sent frame or a tag built from the inbound message id;
     * ackMessage is the raw inbound body.
     */
    data class DmsSmsAckRecord(
        val sentData: String,
        val ackMessage: String,
        val receivedAtMs: Long,
    )

    /**
     * targetOrRef carries the node URL with the server reference, the relay number, the pigeon
     * frame id or an error code, depending on tier; encodedSmsFrame is the first burst frame even
     * when data delivery succeeded.
     */
    data class CascadeDispatchResult(
        val success: Boolean,
        val tier: DeliveredTier,
        val targetOrRef: String,
        val encodedSmsFrame: String,
        val summaryMessage: String,
    )

    /**
     * FAILED appears from dispatchWithCascade only on a fatal data rejection, since every other
     * path ends in pigeon mode; sign-in uses it for every rejection.
     */
    enum class DeliveredTier {
        TIER_1_DATA_HX,
        TIER_2_DIRECT_SMS_RELAY,
        TIER_3_PIGEON_MODE,
        FAILED,
    }

    /** Replaceable clock for tests; default uses monotonic nanos → millis. */
    @Volatile
    var clockMs: () -> Long = { System.nanoTime() / 1_000_000L }

    /**
     * The default swallows InterruptedException and restores the thread's interrupt flag, so the
     * retry loop's own interrupt handler is reached only when a replacement sleep throws.
     */
    @Volatile
    var sleepMs: (Long) -> Unit = { ms ->
        if (ms > 0) {
            try {
                Thread.sleep(ms)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /** Outcome of [submitToSwarmWithRetryWindow]. */
    data class SwarmRetryOutcome(
        val success: Boolean,
        val refOrError: String,
        val fatalRejection: Boolean = false,
        val attempts: Int = 0,
        val elapsedMs: Long = 0L,
    )

    /** Re-register release clock/sleep after unit tests that override them. */
    fun resetTimersForTest() {
        /**
         * Restores the same monotonic clock and sleeping behaviour as the field initializers.
         */
        clockMs = { System.nanoTime() / 1_000_000L }
        sleepMs = { ms ->
            if (ms > 0) {
                try {
                    Thread.sleep(ms)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    /** Reset router, relay and auth state (use in unit tests). */
    @Synchronized
    fun resetForTests() {
        // Nodes return to the seeds with no failures and the load flag is cleared, so the next
        // ensurePersistedNodesLoaded reads preferences again; stored preferences themselves are
        // not cleared here.
        knownNodes.clear()
        knownNodes.addAll(MobileAppMain.SEED_NODE_URLS)
        failedNodes.clear()
        persistedNodesLoaded = false
        activeNodeUrl = "https://h1.swarm.example"
        SwarmClient.defaultInstance.resetToSeeds()
        transportTier = TransportTier.AUTO_CASCADE
        lastDispatchResult = null
        lastAckReceived = null
        lastAckSummaryText = null
        inboundSdBuffer.clear()
        processedInboundMsgIds.clear()
        ackHistory.clear()
        ackListeners.clear()
        resetTimersForTest()
        RelayNumbersManager.clearInMemoryState()
        AuthManager.logout(null)
    }

    /**
     * The context parameter is not used; the cached active node URL is returned as is.
     */
    fun getActiveBaseUrl(context: Context? = null): String = activeNodeUrl

    @Synchronized
    fun getClientDeviceId(context: Context? = null): Int {
        // Without a context the in-memory id is returned and nothing is generated or stored.
        if (context == null) return inMemoryDeviceId
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Stored value is masked to 24 bits; a missing key reads as 0 and triggers generation
            // below.
            var id = prefs.getInt(KEY_EMNET_DEVICE_ID, 0) and 0xFF_FF_FF
            if (id <= 0) {
                // nextInt(0xFFFFFE) yields 0..0xFFFFFD, so adding 1 gives an id in 1..0xFFFFFE and
                // never zero.
                id = (SecureRandom().nextInt(0xFFFFFE) + 1) and 0xFF_FF_FF
                prefs.edit().putInt(KEY_EMNET_DEVICE_ID, id).apply()
            }
            inMemoryDeviceId = id
            id
        } catch (t: Throwable) {
            // Any preference failure falls back to the cached id rather than throwing.
            inMemoryDeviceId
        }
    }

    @Synchronized
    fun nextClientCounter(context: Context? = null): Long {
        // Without a context only the in-memory counter advances, masked to 31 bits; nothing is
        // persisted.
        if (context == null) return (inMemoryCounter.incrementAndGet() and 0x7FFF_FFFFL)
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val current = prefs.getLong(KEY_EMNET_COUNTER, 1000L)
            // Takes the larger of stored and in-memory values so neither source can move the
            // counter backwards; e.g. stored 1000 and memory 1005 give 1006. At 0x7FFFFFFF the
            // next value masks to 0 and is raised to 1.
            val next = ((maxOf(current, inMemoryCounter.get()) + 1L) and 0x7FFF_FFFFL).coerceAtLeast(1L)
            // Keeping the in-memory counter equal to the stored one lets the no-context path
            // continue above it.
            inMemoryCounter.set(next)
            prefs.edit().putLong(KEY_EMNET_COUNTER, next).apply()
            next
        } catch (t: Throwable) {
            (inMemoryCounter.incrementAndGet() and 0x7FFF_FFFFL)
        }
    }

    fun setPreferredTransportTier(context: Context?, tier: TransportTier) {
        // The in-memory tier changes at once; saving is best effort and a null context keeps the
        // choice only for this process.
        transportTier = tier
        context?.let { ctx ->
            try {
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    ?.edit()?.putString(KEY_TRANSPORT_TIER, tier.name)?.apply()
            } catch (t: Throwable) { }
        }
    }

    fun cycleTransportTier(context: Context?): TransportTier {
        // Order is AUTO, forced data, forced SMS relay, forced pigeon, then back to AUTO.
        val next = when (transportTier) {
            TransportTier.AUTO_CASCADE -> TransportTier.FORCE_DATA_HX_SWARM
            TransportTier.FORCE_DATA_HX_SWARM -> TransportTier.FORCE_DIRECT_SMS_RELAY
            TransportTier.FORCE_DIRECT_SMS_RELAY -> TransportTier.FORCE_PIGEON_MODE
            TransportTier.FORCE_PIGEON_MODE -> TransportTier.AUTO_CASCADE
        }
        setPreferredTransportTier(context, next)
        return next
    }

    @Synchronized
    fun setKnownNodes(nodes: List<String>) {
        // Seeds are always merged ahead of the given nodes; entries are trimmed, stripped of
        // trailing slashes, limited to https and deduplicated with first occurrence kept, so a
        // seed also present in nodes stays in seed position.
        val cleaned = (MobileAppMain.SEED_NODE_URLS + nodes)
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") }
            .distinct()
        knownNodes.clear()
        knownNodes.addAll(cleaned)
        // Failure marks are dropped for nodes no longer listed, so a removed node cannot linger in
        // failedNodes.
        failedNodes.retainAll(knownNodes.toSet())
        if (!knownNodes.contains(activeNodeUrl)) {
            // first() needs at least one https entry after cleaning, which the seed list normally
            // supplies.
            activeNodeUrl = knownNodes.first()
        }
        // The cleaned list is mirrored into the shared SwarmClient so both keep the same node set.
        SwarmClient.defaultInstance.setKnownNodeUrls(cleaned)
    }

    fun parsePersistedNodeUrlsJson(rawJson: String?): List<String> {
        // Null or blank input yields an empty list, which setKnownNodes turns into the seed list
        // alone.
        if (rawJson.isNullOrBlank()) return emptyList()
        // Each match's first group is normalized the same way as setKnownNodes entries and only
        // https URLs are kept, deduplicated in order.
        return Regex("")
            .findAll(rawJson)
            .map { it.groupValues[1].trim().trimEnd('/') }
            .filter { it.startsWith("https://") }
            .distinct()
            .toList()
    }

    private fun persistKnownNodes(context: Context?, nodes: List<String>) {
        // Without a context nothing is saved; failures while writing are ignored.
        if (context == null) return
        try {
            // Writes a JSON array of escaped strings, the form parsePersistedNodeUrlsJson reads
            // back.
            val json = nodes.joinToString(",", "[", "]") { "\"${esc(it)}\"" }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_KNOWN_NODES, json)
                .apply()
        } catch (t: Throwable) { }
    }

    @Synchronized
    fun loadPersistedKnownNodes(context: Context?): List<String> {
        // The stored tier is restored only when its name matches an enum entry exactly; unknown or
        // missing names leave the current tier untouched.
        val loaded = if (context == null) emptyList() else {
            try {
                // The transport tier the user chose (setPreferredTransportTier) comes back with the nodes.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TRANSPORT_TIER, null)
                    ?.let { name -> TransportTier.entries.firstOrNull { it.name == name }?.let { transportTier = it } }
                val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_KNOWN_NODES, null)
                parsePersistedNodeUrlsJson(raw)
            } catch (t: Throwable) { emptyList() }
        }
        // Marked loaded even after an empty or failed read, so later ensure calls skip
        // preferences.
        persistedNodesLoaded = true
        // setKnownNodes merges with the seeds, so an empty saved list still leaves the seeds in
        // place.
        setKnownNodes(loaded)
        // Returns a copy, so callers cannot change knownNodes through the result.
        return knownNodes.toList()
    }

    fun ensurePersistedNodesLoaded(context: Context?) {
        // The flag is checked outside the lock; loadPersistedKnownNodes itself is synchronized.
        if (!persistedNodesLoaded) loadPersistedKnownNodes(context)
    }

    @Synchronized
    fun markNodeFailed(url: String) {
        // Normalized like setKnownNodes entries so the mark matches the stored URL form.
        val normalized = url.trim().trimEnd('/')
        failedNodes.add(normalized)
    }

    @Synchronized
    fun selectActiveNode(deviceKey: String = "default"): String {
        // An empty list gets the default host back so the modulo below never divides by zero.
        if (knownNodes.isEmpty()) knownNodes.add("https://h1.swarm.example")
        // When every known node is marked failed, the marks are cleared and all nodes become
        // candidates again.
        val alive = knownNodes.filter { it !in failedNodes }.ifEmpty {
            failedNodes.clear()
            knownNodes.toList()
        }
        // Clearing the sign bit makes negative hash codes usable; e.g. three alive nodes and a key
        // hash of 7 give index 1. The same key maps to the same node while the alive list is
        // unchanged.
        val index = (deviceKey.hashCode() and 0x7FFFFFFF) % alive.size
        activeNodeUrl = alive[index]
        return activeNodeUrl
    }

    @Synchronized
    private fun candidateNodesInOrder(deviceKey: String): List<String> {
        // selectActiveNode also updates activeNodeUrl as a side effect.
        val primary = selectActiveNode(deviceKey)
        val others = knownNodes.filter { it != primary && it !in failedNodes }
        val rest = others + knownNodes.filter { it != primary && it in failedNodes }
        // Primary first, then healthy nodes in list order, then failed ones; e.g. known [A, B, C],
        // failed {B} and a key choosing C give [C, A, B], so every known node appears in each
        // round.
        return listOf(primary) + rest
    }

    /** Short HXx label for UI (e.g. H1 Swarm, H4 Swarm). */
    fun activeNodeShortLabel(): String {
        // Takes the host's first dot-separated label, lowercased and without scheme or path.
        val host = activeNodeUrl
            .lowercase(Locale.US)
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .substringBefore(".")
        val code = host.takeIf { it.isNotBlank() && it.length <= 6 }?.uppercase(Locale.US)
        // A first label of one to six characters becomes the label, e.g. a host starting with h4
        // gives "H4 Swarm"; longer or blank labels give "Hx Swarm".
        return if (code != null) "$code Swarm" else "Hx Swarm"
    }

    /**
     * Encodes a submission as an EMNet coded SD burst (with parity frames) for SMS relay.
     */
    fun encodeCompactRelayFrames(
        submissionType: String,
        recordId: String,
        actorId: String,
        latitude: Double,
        longitude: Double,
        summaryText: String,
        context: Context? = null,
    ): List<String> {
        // Every encoding consumes a fresh counter value, so encoding the same submission twice
        // produces different frames.
        val deviceId = getClientDeviceId(context)
        val counter = nextClientCounter(context)
        // Coordinates become fixed-point hundred-thousandths, e.g. 6.9271 becomes 692710;
        // Math.round returns a Long that is narrowed to Int.
        val latE5 = Math.round(latitude * 1e5).toInt()
        val lonE5 = Math.round(longitude * 1e5).toInt()
        val place = String.format(Locale.US, "", latitude, longitude)
        // The note is flattened to one line with carriage returns removed and capped at 28
        // characters.
        val situationNote = summaryText.replace("\n", " ").replace("\r", "").trim().take(28)

        // Matching ignores case and surrounding spaces; any type not listed falls to the situation
        // report in the else branch.
        return when (submissionType.trim().lowercase(Locale.US)) {
            "emergency_sos", "sos" -> {
                // SOS always uses the fixed TRAPPED situation with one affected and one trapped
                // person, ignoring the summary for the code.
                val sit = EmnetFrameCodec.resolveSituationWireCode("TRAPPED", "")
                EmnetFrameCodec.encodeBurstWithParity(
                    P9Message(
                        msgType = 1,
                        deviceId = deviceId, counter = counter,
                        code = sit.first, wireCode = sit.second,
                        placeId = place, affectedCnt = 1, trappedCnt = 1, urgencyMod = 1,
                        note = situationNote,
                    ),
                )
            }
            "aid_request" -> {
                // The need index is resolved from the raw summary text, while placeId is the
                // literal "LOCAL" and the coordinates travel as E5 values.
                val need = EmnetFrameCodec.resolveNeedIndex(summaryText)
                EmnetFrameCodec.encodeBurstWithParity(
                    P9Message(
                        msgType = 3,
                        deviceId = deviceId, counter = counter,
                        placeId = "LOCAL", beneficiaryCnt = 1, note = situationNote, quantity = 1,
                        latE5 = latE5, lonE5 = lonE5, needIndex = need,
                    ),
                )
            }
            "shelter_sync", "officer_update", "mission_status", "mission_checkin",
            "gn_decision", "shelter_checkin", "mission_complete",
            -> {
                val st = submissionType.trim().lowercase(Locale.US)
                // mission_complete reports status 3 and every other listed type status 2; progress
                // is always sent as 100 and refCode is the first 14 characters of the record id.
                val status = if (st == "mission_complete") 3 else 2
                EmnetFrameCodec.encodeBurstWithParity(
                    P9Message(
                        msgType = 4,
                        deviceId = deviceId, counter = counter,
                        refCode = recordId.take(14),
                        taskStatus = status, progressPct = 100,
                        latE5 = latE5, lonE5 = lonE5,
                        note = situationNote,
                    ),
                )
            }
            "auth_signin", "auth" -> {
                // summaryText is split on "|" into identity, secret and GN code; e.g.
                // "id42|abc|GN1" gives id42, abc and GN1, while a missing identity falls back to
                // actorId and a missing secret to the first 16 characters of recordId.
                val parts = summaryText.split("|")
                val idVal = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: actorId
                // A present secret is capped at 24 characters; identity is capped at 28 when the
                // message is built.
                val pinH = parts.getOrNull(1)?.take(24) ?: recordId.take(16)
                val gn = parts.getOrNull(2)?.takeIf { it.isNotBlank() } ?: ""
                EmnetFrameCodec.encodeBurstWithParity(
                    P9Message(
                        msgType = 11,
                        deviceId = deviceId, counter = counter,
                        identity = idVal.take(28), secretOrToken = pinH, gnPcode = gn,
                    ),
                )
            }
            else -> {
                // Unknown types resolve their situation code from both the type and the summary,
                // with trappedCnt 0 unlike the SOS case.
                val sit = EmnetFrameCodec.resolveSituationWireCode(submissionType, summaryText)
                EmnetFrameCodec.encodeBurstWithParity(
                    P9Message(
                        msgType = 1,
                        deviceId = deviceId, counter = counter,
                        code = sit.first, wireCode = sit.second,
                        placeId = place, affectedCnt = 1, urgencyMod = 1, trappedCnt = 0,
                        note = situationNote,
                    ),
                )
            }
        }
    }

    /** Single-frame convenience (first fragment). */
    fun encodeCompactRelayFrame(
        submissionType: String,
        recordId: String,
        actorId: String,
        latitude: Double,
        longitude: Double,
        summaryText: String,
    ): String = encodeCompactRelayFrames(
        submissionType, recordId, actorId, latitude, longitude, summaryText,
    ).first()

    /**
     * Cascade: data -> SMS coded SD burst -> Pigeon envelope.
     * transport/smsTransport/composerFallback may be injected for unit tests.
     */
    fun dispatchWithCascade(
        context: Context?,
        submissionType: String,
        recordId: String = UUID.randomUUID().toString(),
        actorId: String = "guest",
        latitude: Double = 0.0,
        longitude: Double = 0.0,
        summaryText: String = "",
        payloadJson: String = "{}",
        httpTransport: AuthHttpTransport = DefaultAuthHttpTransport,
        smsTransport: SmsTransport? = null,
        composerFallback: ComposerFallback? = null,
        onProgress: ((attempt: Int, elapsedMs: Long, windowMs: Long) -> Unit)? = null,
    ): CascadeDispatchResult {
        // All burst frames are built before any tier is tried, so a counter value is consumed even
        // when the data tier succeeds; a blank summary is replaced by the submission type.
        val burstFrames = encodeCompactRelayFrames(
            submissionType, recordId, actorId, latitude, longitude,
            summaryText.ifBlank { submissionType }, context,
        )
        // The first frame is the one used for the composer, the pigeon envelope and the result
        // record.
        val smsFrame = burstFrames.first()
        // Snapshot of the tier so every branch below sees the same choice.
        val tier = transportTier

        // TIER 1 — Data Network Swarm HTTP POST
        if (tier == TransportTier.AUTO_CASCADE || tier == TransportTier.FORCE_DATA_HX_SWARM) {
            // Tier 1 is skipped only when the network check (or, without a context, the override)
            // reports false and data is not forced; a null answer counts as connected.
            val connected = if ((context?.let { EmergencyDispatchManager.isNetworkConnected(it) } ?: EmergencyDispatchManager.networkConnectedOverride) == false && tier != TransportTier.FORCE_DATA_HX_SWARM) false else true
            if (connected) {
                // Blocks the calling thread for up to DATA_RETRY_WINDOW_MS plus the last attempt's
                // timeout, which is why submitToSwarmAsync runs this on its own thread.
                val retry = submitToSwarmWithRetryWindow(
                    submissionType = submissionType,
                    payloadJson = payloadJson,
                    actorId = actorId,
                    transport = httpTransport,
                    windowMs = DATA_RETRY_WINDOW_MS,
                    onProgress = onProgress,
                )
                // A fatal rejection ends the cascade: no SMS or pigeon fallback runs, and the
                // error text fills both the target and the summary.
                if (retry.fatalRejection) {
                    val fail = CascadeDispatchResult(
                        false, DeliveredTier.FAILED, retry.refOrError, smsFrame, retry.refOrError,
                    )
                    lastDispatchResult = fail
                    return fail
                }
                // The retry loop has already set activeNodeUrl to the node that answered, so the
                // target names that node with its reference.
                if (retry.success) {
                    val res = CascadeDispatchResult(
                        true, DeliveredTier.TIER_1_DATA_HX, "${activeNodeUrl} (${retry.refOrError})", smsFrame,
                        "Tier 1 (Data Link): Synced via ${activeNodeShortLabel()} [${retry.refOrError}]",
                    )
                    lastDispatchResult = res
                    return res
                }
            }
        }

        // TIER 2 — Direct SMS Coded SD Relay
        if (tier == TransportTier.AUTO_CASCADE || tier == TransportTier.FORCE_DIRECT_SMS_RELAY || tier == TransportTier.FORCE_DATA_HX_SWARM) {
            // Runs for AUTO, forced SMS relay and also forced data, so forced data mode still
            // falls back to SMS; trusted relay numbers win, otherwise the public context's numbers
            // are used, and blanks are dropped.
            val relayList = (RelayNumbersManager.getTrustedRelayNumbers(context).ifEmpty {
                PublicContextManager.currentContext?.relayNumbers ?: emptyList()
            }).filter { it.isNotBlank() }
            // An injected transport wins; without one and without a context, no direct send is
            // attempted.
            val smsTx = smsTransport ?: context?.let { AndroidSmsTransport(it) }
            if (smsTx != null && smsTx.isPermissionGranted() && relayList.isNotEmpty()) {
                // Each relay receives the whole burst, and it counts only when every frame was
                // accepted for that relay; e.g. three frames with two accepted by relay A means
                // the full burst is sent again to relay B.
                for (relay in relayList) {
                    var delivered = 0
                    for ((fi, frame) in burstFrames.withIndex()) {
                        // Frame 0 uses the record id itself and frame i uses the record id with i
                        // appended, e.g. r1, r11, r12.
                        val fid = if (fi == 0) recordId else "$recordId$fi"
                        if (smsTx.sendSms(relay, frame, fid)) delivered++
                    }
                    if (delivered == burstFrames.size) {
                        val res = CascadeDispatchResult(
                            true, DeliveredTier.TIER_2_DIRECT_SMS_RELAY, relay, smsFrame,
                            "Tier 2 (Direct SMS Relay): Sent $delivered coded SD shard(s) to $relay",
                        )
                        lastDispatchResult = res
                        return res
                    }
                }
            }
            // The composer fallback runs when no relay took the full burst or sending was
            // unavailable, and it needs no SMS permission; it sends only the first frame to the
            // first relay, and success means the composer opened, not that a message was sent.
            val composer = composerFallback ?: context?.let { DefaultComposerFallback(it) }
            if (composer != null && relayList.isNotEmpty()) {
                val primary = relayList.first()
                if (composer.launchComposer(primary, smsFrame)) {
                    val res = CascadeDispatchResult(
                        true, DeliveredTier.TIER_2_DIRECT_SMS_RELAY, primary, smsFrame,
                        "Tier 2 (Direct SMS Relay): Opened coded SD SMS to $primary",
                    )
                    lastDispatchResult = res
                    return res
                }
            }
        }

        // TIER 3 — SMS Sending Pigeon Mode (Store & Forward)
        if (!PigeonRelayManager.isPigeonModeEnabled) PigeonRelayManager.isPigeonModeEnabled = true
        // A hop limit of 1 is set on the envelope built from the first frame, and the fixed
        // carrier id marks it as produced by this cascade.
        val envelope = PigeonEnvelope.create(smsFrame, hopLimit = 1)
        PigeonRelayManager.ingestPigeon(envelope, carrierPeerId = "cascade-tier3", context = context)
        // Pigeon spooling is reported as success whatever ingestPigeon did; the summary shows the
        // first eight characters of the frame id.
        val res = CascadeDispatchResult(
            true, DeliveredTier.TIER_3_PIGEON_MODE, envelope.frameId, smsFrame,
            "Tier 3 (Pigeon Mode): Spooled Frame #${envelope.frameId.take(8)} for Peer Relay",
        )
        lastDispatchResult = res
        return res
    }

    /**
     * Strict citizen sign-in over the data and SMS relay tiers.
     * Returns (session or null, cascade result).
     */
    fun signInWithCascade(
        context: Context?,
        identity: String,
        pinOrOtp: String,
        gnDivisionPcode: String = "GN-LIVE",
        requestedRole: String = "citizen_verified",
        httpTransport: AuthHttpTransport = DefaultAuthHttpTransport,
        smsTransport: SmsTransport? = null,
        composerFallback: ComposerFallback? = null,
    ): Pair<CitizenSession?, CascadeDispatchResult> {
        // Blank identity or GN code are replaced with fixed defaults before hashing and encoding.
        val cleanIdentity = identity.trim().ifBlank { "citizen-01" }
        val cleanGn = gnDivisionPcode.trim().ifBlank { "GN-LIVE" }
        // Only a short hash of identity and trimmed PIN is used; the PIN itself goes into neither
        // the JSON payload nor the SMS frames.
        val pinHash = sha256ShortHex("$cleanIdentity:${pinOrOtp.trim()}")
        // Identity and GN code are escaped with esc; the hash is inserted as is.
        val authPayloadJson = """{"identity":"${esc(cleanIdentity)}","pin_hash":"$pinHash","gn_pcode":"${esc(cleanGn)}"}"""

        // SMS frames are built up front for the relay tier; identity and hash are capped at 40
        // characters in the frame.
        val authSmsFrames = EmnetFrameCodec.encodeBurstWithParity(
            P9Message(
                msgType = 11,
                deviceId = getClientDeviceId(context), counter = nextClientCounter(context),
                identity = cleanIdentity.take(40), secretOrToken = pinHash.take(40), gnPcode = cleanGn,
            ),
        )
        val smsFrame = authSmsFrames.first()
        val tier = transportTier

        // Attempt Tier 1 Data first
        if (tier == TransportTier.AUTO_CASCADE || tier == TransportTier.FORCE_DATA_HX_SWARM) {
            // When neither the network check nor the override gives an answer, the device is
            // treated as connected.
            val connected = context?.let { EmergencyDispatchManager.isNetworkConnected(it) }
                ?: EmergencyDispatchManager.networkConnectedOverride
                ?: true
            if (connected || tier == TransportTier.FORCE_DATA_HX_SWARM) {
                // Keyed by identity, so the same identity keeps preferring the same primary node.
                val candidates = candidateNodesInOrder(cleanIdentity)
                // One body with one client timestamp is reused for every node tried in this pass.
                val body = """{"submission_type":"auth_signin","actor_id":"${esc(cleanIdentity)}","payload":$authPayloadJson,"client_timestamp":${System.currentTimeMillis()}}"""
                // A single pass over the candidates with the short timeout; unlike submissions
                // there is no retry window.
                for (nodeUrl in candidates) {
                    val endpoint = "${nodeUrl.trimEnd('/')}/api/v1/mobile/submissions"
                    try {
                        val (status, resp) = httpTransport.execute(
                            method = "POST", url = endpoint,
                            headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                            body = body, timeoutMs = DEFAULT_TIMEOUT_MS,
                        )
                        // An explicit auth rejection stops immediately: the session is cleared,
                        // officer mode is turned off and no other node or SMS tier is tried.
                        if (status == 401 || status == 403) {
                            AuthManager.logout(context)
                            OfficerManager.setOfficerModeActive(context, false)
                            val fail = CascadeDispatchResult(
                                false, DeliveredTier.FAILED, "HTTP_${status}_AUTH_REJECTED",
                                smsFrame, "Authentication rejected (HTTP $status)",
                            )
                            lastDispatchResult = fail
                            return null to fail
                        }
                        if (status in 200..299) {
                            // The node is marked healthy and active before the reply is checked,
                            // so a rejected reply still leaves it active.
                            synchronized(this) {
                                failedNodes.remove(nodeUrl.trimEnd('/'))
                                activeNodeUrl = nodeUrl.trimEnd('/')
                            }
                            // A body that fails strict parsing clears the session and ends sign-in
                            // without trying other nodes.
                            val parsed = try { JsonAst.JsonParser.parseStrictObject(resp) } catch (_: Throwable) { null }
                                ?: run {
                                    AuthManager.logout(context)
                                    OfficerManager.setOfficerModeActive(context, false)
                                    val fail = CascadeDispatchResult(
                                        false,
                                        DeliveredTier.FAILED,
                                        "MISSING_CORE_AUTH_CLAIMS",
                                        smsFrame,
                                        "Authentication failed: malformed Core DMS JSON payload",
                                    )
                                    lastDispatchResult = fail
                                    return null to fail
                                }

                            // The reference prefers submission_id when the reply carries one.
                            val ref = (parsed.getString("submission_id") ?: "")
                                .ifBlank { parsed.getString("") ?: "" }
                                .ifBlank { "" }
                            // Role is lowercased for every comparison below; tokens and ids are
                            // only trimmed, and a blank refresh token becomes null.
                            val respRole = (parsed.getString("role") ?: "").trim()
                            val normalizedRole = respRole.lowercase(Locale.US)
                            val respTok = (parsed.getString("access_token") ?: "").trim()
                            val respUid = (parsed.getString("user_id") ?: "").trim()
                            val respRefresh = (parsed.getString("refresh_token") ?: "").trim().ifBlank { null }
                            val statusText = (parsed.getString("citizen_status") ?: "").trim()
                            val explicitStatus = (parsed.getString("status") ?: "").trim()

                            // Validate that Core DMS returned complete and authentic identity claims
                            val arrayLabels = parsed.map["roles"]?.let { it as? JsonAst.JsonNode.ArrayNode }?.list
                            // Roles that are strings are trimmed and lowercased; blank entries and
                            // non-strings are left out, which the size check below detects.
                            val parsedRoles = arrayLabels?.mapNotNull { (it as? JsonAst.JsonNode.StringNode)?.value?.trim()?.lowercase(Locale.US) }?.filter { it.isNotEmpty() } ?: emptyList()
                            // Checked only when "roles" is present: it is invalid when not an
                            // array, empty, holding a non-string or blank entry, or naming a role
                            // outside RAW_CORE_AUTH_ROLES; e.g. ["citizen_verified", 5] is
                            // invalid, and a missing key is not.
                            val rolesArrayInvalid = parsed.map.containsKey("roles") && 
                                (parsed.map["roles"] as? JsonAst.JsonNode.ArrayNode)?.list?.let { list ->
                                    list.isEmpty() || list.any { it !is JsonAst.JsonNode.StringNode } || parsedRoles.size != list.size || parsedRoles.any { !AuthSessionManager.RAW_CORE_AUTH_ROLES.contains(it) }
                                } ?: true

                            val normEffectiveRoles = AuthSessionManager.extractNormalizedRoles(normalizedRole, parsedRoles)
                            val officerRoles = AuthSessionManager.ALL_FIELD_ROLES

                            // Status used to detect claims that contradict the granted roles
                            val effectiveStatus = when {
                                statusText.isNotBlank() -> statusText.lowercase(Locale.US)
                                AuthSessionManager.ALLOWED_SIGNIN_CITIZEN_STATUSES.contains(explicitStatus.lowercase(Locale.US)) -> explicitStatus.lowercase(Locale.US)
                                else -> ""
                            }
                            // Contradictions: a citizen_verified role with a status other than
                            // verified (e.g. pending_gn), or any field role with status rejected.
                            val contradictoryCitizenVerified = normEffectiveRoles.contains("citizen_verified") &&
                                effectiveStatus.isNotEmpty() && effectiveStatus != "verified"
                            val rejectedFieldRole = effectiveStatus == "rejected" &&
                                normEffectiveRoles.any { it in officerRoles }

                            // Any one condition rejects the reply: missing user id, a primary role
                            // outside RAW_CORE_AUTH_ROLES (which covers a blank role), a missing
                            // or synthetic token, a bad roles array, citizen_status or status
                            // present but not a string or not in its allowed set, or a
                            // contradiction above.
                            val isMalformed = respUid.isBlank() ||
                                !AuthSessionManager.RAW_CORE_AUTH_ROLES.contains(normalizedRole) ||
                                respTok.isBlank() ||
                                AuthSessionManager.isSyntheticToken(respTok) ||
                                rolesArrayInvalid ||
                                (parsed.map.containsKey("citizen_status") && 
                                    (parsed.map["citizen_status"] !is JsonAst.JsonNode.StringNode || 
                                     !AuthSessionManager.ALLOWED_SIGNIN_CITIZEN_STATUSES.contains(statusText.lowercase(Locale.US)))) ||
                                (parsed.map.containsKey("status") && 
                                    (parsed.map["status"] !is JsonAst.JsonNode.StringNode || 
                                     !AuthSessionManager.ALLOWED_SUBMISSION_STATUSES.contains(explicitStatus.lowercase(Locale.US)))) ||
                                contradictoryCitizenVerified ||
                                rejectedFieldRole

                            // Every rejection clears the session and officer mode, so a failed
                            // sign-in never leaves an earlier session in force.
                            if (isMalformed) {
                                AuthManager.logout(context)
                                OfficerManager.setOfficerModeActive(context, false)
                                val fail = CascadeDispatchResult(
                                    false,
                                    DeliveredTier.FAILED,
                                    "MISSING_CORE_AUTH_CLAIMS",
                                    smsFrame,
                                    "Authentication failed: response missing or rejected Core DMS user_id, role, status, or access_token claims",
                                )
                                lastDispatchResult = fail
                                return null to fail
                            }

                            // Status falls back in order; e.g. no status fields with role
                            // citizen_verified or any field role give verified, a role containing
                            // pending gives pending_gn, and anything else gives unverified.
                            val resolvedStatus = when {
                                statusText.isNotBlank() -> statusText
                                AuthSessionManager.ALLOWED_SIGNIN_CITIZEN_STATUSES.contains(explicitStatus.lowercase(Locale.US)) -> explicitStatus
                                normEffectiveRoles.contains("citizen_verified") -> "verified"
                                normEffectiveRoles.any { it in officerRoles } -> "verified"
                                normalizedRole.contains("pending") -> "pending_gn"
                                else -> "unverified"
                            }

                            // Primary role first, then the array roles, with duplicates removed.
                            val finalRoles = (listOfNotNull(normalizedRole.ifBlank { null }) + parsedRoles).distinct()
                            val authzSource = (parsed.getString("") ?: "").trim().ifBlank { "pending_dms_broker" }
                            val authedRole = normalizedRole
                            
                            // Only a verified status marks the phone as verified in the profile.
                            val verified = resolvedStatus.equals("verified", ignoreCase = true)
                            // The identity counts as a phone number only when it starts with + or
                            // is all digits; otherwise the phone field is empty.
                            val msisdn = if (cleanIdentity.startsWith("+") || cleanIdentity.all { it.isDigit() }) cleanIdentity else ""
                            // Identities of nine or more characters keep the first four and last
                            // two, e.g. 0771234567 becomes 0771****67; shorter ones are stored
                            // unmasked.
                            val mask = if (cleanIdentity.length >= 9) "${cleanIdentity.take(4)}****${cleanIdentity.takeLast(2)}" else cleanIdentity
                            
                            // Reputation score and confidence are fixed values, not taken from the
                            // reply.
                            val profile = CitizenProfile(
                                userId = respUid,
                                status = resolvedStatus,
                                phoneE164 = msisdn,
                                phoneVerified = verified,
                                homeGnPcode = cleanGn,
                                nicNumberMasked = mask,
                                nameOnNIC = cleanIdentity,
                                professionalProfiles = emptyList(),
                                reputationScore = 85,
                                reputationConfidence = 0.9
                            )
                            
                            val emailIdentity = if (cleanIdentity.contains("@")) cleanIdentity else cleanIdentity + ""
                            
                            // Expiry is set locally to one day from now; nothing in the reply sets
                            // it.
                            val session = CitizenSession(
                                userId = respUid,
                                username = cleanIdentity,
                                displayName = cleanIdentity,
                                email = emailIdentity,
                                role = authedRole,
                                accessToken = respTok,
                                refreshToken = respRefresh,
                                expiresAtUnix = (System.currentTimeMillis() / 1000) + 86400, // 1 day expiry
                                profile = profile,
                                roles = finalRoles,
                                authzSource = authzSource,
                            )
                            // After saving, a guest state or missing current session means the
                            // session manager did not accept it, and sign-in is reported as
                            // failed.
                            AuthManager.saveSession(context, session)
                            if (AuthSessionManager.isGuest() || AuthManager.currentSession == null) {
                                OfficerManager.setOfficerModeActive(context, false)
                                val fail = CascadeDispatchResult(
                                    false, DeliveredTier.FAILED, "MISSING_CORE_AUTH_CLAIMS",
                                    smsFrame, "Authentication failed: session rejected by Core DMS policy",
                                )
                                lastDispatchResult = fail
                                return null to fail
                            }

                            // Officer mode is set only once the session is accepted, and is on
                            // when any effective role is a field role.
                            val isOfficer = normEffectiveRoles.any { it in officerRoles }
                            OfficerManager.setOfficerModeActive(context, isOfficer)
                            
                            val ok = CascadeDispatchResult(
                                true, DeliveredTier.TIER_1_DATA_HX, ref, smsFrame,
                                "Tier 1 (Data -> ${activeNodeShortLabel()}): Delivered (#$ref)",
                            )
                            lastDispatchResult = ok
                            return session to ok
                        }
                        // Any other status, or an exception, marks the node failed and moves on to
                        // the next candidate.
                        markNodeFailed(nodeUrl)
                    } catch (_: Throwable) {
                        markNodeFailed(nodeUrl)
                    }
                }
            }
        }

        // Tier 2 SMS relay (still requires Core DMS verification)
        if (tier == TransportTier.AUTO_CASCADE || tier == TransportTier.FORCE_DIRECT_SMS_RELAY) {
            // Runs only for AUTO and forced SMS relay; unlike dispatchWithCascade, forced data
            // mode does not fall back to SMS here, and sign-in never uses pigeon mode.
            val relayList = (RelayNumbersManager.getTrustedRelayNumbers(context).ifEmpty {
                PublicContextManager.currentContext?.relayNumbers ?: emptyList()
            }).filter { it.isNotBlank() }
            val primaryRelay = relayList.firstOrNull()
            if (primaryRelay != null) {
                var prepared = false
                val smsTx = smsTransport ?: context?.let { AndroidSmsTransport(it) }
                if (smsTx != null && smsTx.isPermissionGranted()) {
                    for (relay in relayList) {
                        var delivered = 0
                        for ((fi, frame) in authSmsFrames.withIndex()) {
                            // Message ids derive from the hash, so repeated sign-ins with the same
                            // identity and PIN reuse the same ids.
                            val mid = if (fi == 0) "auth-${pinHash}" else "auth-${pinHash}$fi"
                            if (smsTx.sendSms(relay, frame, mid)) delivered++
                        }
                        if (delivered == authSmsFrames.size) {
                            prepared = true
                            break
                        }
                    }
                }
                // The composer is tried only when no relay took the full burst; an exception from
                // it counts as not prepared.
                if (!prepared) {
                    val composer = composerFallback ?: context?.let { DefaultComposerFallback(it) }
                    if (composer != null) {
                        prepared = try { composer.launchComposer(primaryRelay, smsFrame) } catch (_: Throwable) { false }
                    }
                }
                // The SMS path never yields a session: the user is logged out and the result has
                // success false but tier TIER_2, which marks a queued request rather than a
                // failure.
                if (prepared) {
                    AuthManager.logout(context)
                    OfficerManager.setOfficerModeActive(context, false)
                    val queued = CascadeDispatchResult(
                        false, DeliveredTier.TIER_2_DIRECT_SMS_RELAY, primaryRelay, smsFrame,
                        "Tier 2 (Direct SMS Relay): Auth request sent to $primaryRelay; awaiting Core DMS verification",
                    )
                    lastDispatchResult = queued
                    return null to queued
                }
            }
        }

        // Reached when tier 1 found no accepting node and SMS could not be prepared, or when the
        // tier skipped both.
        AuthManager.logout(context)
        OfficerManager.setOfficerModeActive(context, false)
        val failRes = CascadeDispatchResult(
            false, DeliveredTier.FAILED, "ALL_TRANSPORTS_FAILED", smsFrame,
            "Authentication failed: all transport tiers unreachable",
        )
        lastDispatchResult = failRes
        return null to failRes
    }

    /**
     * Handles an inbound relay SMS: reassembles multi-part coded SD frames, or records an
     * acknowledgement of a previously sent frame. Returns true when the message was consumed.
     */
    fun handleIncomingRelaySmsAck(context: Context?, rawSms: String): Boolean {
        // The uppercase copy is used for case-insensitive suffix checks; the original body is
        // stored and parsed.
        val body = rawSms.trim()
        val upper = body.uppercase(Locale.US)
        
        // Multi-part SMS reassembly
        if (body.startsWith("") && !upper.endsWith("")) {
            // A body the fragment parser rejects falls through to the acknowledgement check below.
            val partMeta = try { EmnetFrameCodec.parseP9Fragment(body) } catch (_: Throwable) { null }
            if (partMeta != null) {
                // The lock guards the buffer and processed ids; the return inside it leaves the
                // whole function, so fragments of an already decoded message are consumed
                // silently.
                val completeFrames: List<String>? = synchronized(this) {
                    if (processedInboundMsgIds.contains(partMeta.messageIdHex)) {
                        return true
                    }
                    val fragments = inboundSdBuffer.getOrPut(partMeta.messageIdHex) { mutableMapOf() }
                    // Fragments are keyed by index, so a repeated fragment replaces the earlier
                    // copy instead of counting twice.
                    fragments[partMeta.fragIndex] = body
                    
                    // Ready once the number of distinct indices reaches fragTotalK from the latest
                    // fragment; e.g. K = 3 with fragments 0, 2 and 4 received triggers reassembly.
                    if (fragments.size >= partMeta.fragTotalK) {
                        fragments.values.toList()
                    } else {
                        null
                    }
                }
                
                // An incomplete message is still reported as consumed.
                if (completeFrames == null) {
                    return true // Tracked, waiting for other parts to arrive
                }
                
                // All parts arrived: reassemble and decode.
                val decoded = try { EmnetFrameCodec.reassembleAndDecodeP9Frames(completeFrames) } catch (_: Throwable) { null }
                if (decoded != null) {
                    synchronized(this) {
                        // Marking processed and dropping the buffer together stops later fragments
                        // from starting a new buffer.
                        processedInboundMsgIds.add(partMeta.messageIdHex)
                        inboundSdBuffer.remove(partMeta.messageIdHex)
                        // Limit processed history to prevent memory leak
                        if (processedInboundMsgIds.size > 256) {
                            // mutableSetOf keeps insertion order, so first() is the oldest
                            // processed id.
                            val first = processedInboundMsgIds.first()
                            processedInboundMsgIds.remove(first)
                        }
                    }
                    
                    // Message types without a case keep this default summary.
                    var summary = "✓ DMS Coded Update"
                    when (decoded.msgType) {
                        5 -> {
                            // The count shown is at least 1 even when no counters were listed.
                            val count = decoded.ackedCounters.size.coerceAtLeast(1)
                            summary = "✓ DMS Verified Receipt ($count item)"
                        }
                        6 -> {
                            // Falls back from pickup point to reference code to code, whichever is
                            // non-blank first.
                            summary = "📦 Relief Supply Notice: ${decoded.pickupPoint.ifBlank { decoded.refCode.ifBlank { decoded.code } }}"
                        }
                        7 -> {
                            summary = "⚠️ DMC Instruction: ${decoded.shortText.ifBlank { decoded.code }}"
                        }
                        8 -> {
                            // Gateway numbers are saved only when some arrived and a context is
                            // available; the count is shown either way.
                            if (decoded.gatewayNumbers.isNotEmpty() && context != null) {
                                RelayNumbersManager.saveVerifiedContextRelayNumbers(context, decoded.gatewayNumbers)
                            }
                            summary = "✓ EMNet Relay Gateways Updated (${decoded.gatewayNumbers.size})"
                        }
                        10 -> {
                            // Errors while applying the context sync are ignored so the
                            // acknowledgement is still recorded.
                            try { PublicContextManager.applyDecodedCtxSync(decoded, null, context) } catch (_: Throwable) {}
                            summary = "📡 EMNet Forecast & Hazard Synced (${decoded.gnPcode.ifBlank { "Local" }})"
                        }
                        // An auth acknowledgement only changes the summary text; it never creates
                        // or changes a session.
                        11 -> {
                            summary = "⚠️ Unverified SMS Auth ACK ignored (Core DMS verification required)"
                        }
                    }
                    // Receipt and context sync messages get tagged labels that include the message
                    // id.
                    val sentTag = when (decoded.msgType) {
                        5 -> "SD:RECEIPT:${partMeta.messageIdHex}"
                        10 -> "SD:CTX_SYNC:${partMeta.messageIdHex}"
                        else -> "" + partMeta.messageIdHex
                    }
                    
                    // History is newest first and capped at 50 by dropping the oldest.
                    val ackRec = DmsSmsAckRecord(sentTag, body, System.currentTimeMillis())
                    synchronized(this) {
                        lastAckSummaryText = summary
                        lastAckReceived = body
                        ackHistory.add(0, ackRec)
                        if (ackHistory.size > 50) ackHistory.removeAt(ackHistory.lastIndex)
                    }
                    // Listeners are copied under the lock and called outside it, so a listener may
                    // register or remove listeners; exceptions from listeners are ignored.
                    val listenersCopy = synchronized(this) { ackListeners.toList() }
                    for (listener in listenersCopy) {
                        try { listener(ackRec) } catch (_: Throwable) {}
                    }
                    return true
                }
            }
        }

        // Acknowledgement of a previously sent frame
        if (upper.endsWith("") && body.length > 3) {
            // The last three characters are removed and the rest trimmed to recover the frame that
            // was originally sent.
            val originalSent = body.substring(0, body.length - 3).trim()
            // Correlate: if the format matches one of our SENT operational frames, store / update history
            val isValidOfStatus = originalSent.startsWith("", ignoreCase = true) ||
                originalSent.startsWith("") ||
                originalSent.startsWith("", ignoreCase = true) ||
                originalSent == lastDispatchResult?.encodedSmsFrame?.trim()

            // Recorded when the recovered frame matches one of the accepted forms or equals the
            // last dispatched first frame after trimming; otherwise the message is not consumed.
            if (isValidOfStatus) {
                val record = DmsSmsAckRecord(
                    sentData = originalSent,
                    ackMessage = body,
                    receivedAtMs = System.currentTimeMillis(),
                )
                // Same history rules as the decoded path, but the summary text is left unchanged.
                synchronized(this) {
                    lastAckReceived = body
                    ackHistory.add(0, record)
                    // Keep only last 50 ACKs to avoid memory bloat
                    if (ackHistory.size > 50) {
                        ackHistory.removeAt(ackHistory.lastIndex)
                    }
                }
                if (originalSent.startsWith("", ignoreCase = true)) {
                    try { PublicContextManager.applyEmnetSmsContextAck(body, null, context) } catch (_: Throwable) {}
                }
                // Notify listeners
                val listenersCopy = synchronized(this) { ackListeners.toList() }
                // Listeners get the record outside the lock, and their exceptions are ignored.
                for (listener in listenersCopy) {
                    try { listener(record) } catch (_: Throwable) {}
                }
                return true
            }
        }
        // False means the message was neither a fragment nor a recognized acknowledgement.
        return false
    }

    private fun sha256ShortHex(input: String): String {
        // The digest is over the UTF-8 bytes, and only its first four bytes are used below.
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        return buildString {
            for (i in 0 until 4) {
                append("".format(digest[i]))
            }
        }
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * e.g. a"b\ becomes a\"b\\.
     */
    internal fun esc(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "")

    /**
     * Thin wrapper so the default value is passed through to JsonUtils.
     */
    private fun extractStr(json: String, key: String, def: String = ""): String =
        JsonUtils.extractJsonString(json, key, def)

    // --- HTTPS bootstrap & Hx discovery ---

    fun fetchBootstrap(
        context: Context? = null,
        transport: AuthHttpTransport = DefaultAuthHttpTransport,
    ): Boolean {
        // The fixed key means bootstrap always starts from the same primary node for a given alive
        // list.
        val candidates = candidateNodesInOrder("bootstrap")
        for (nodeUrl in candidates) {
            val endpoint = "${nodeUrl.trimEnd('/')}/api/v1/mobile/bootstrap"
            try {
                val (status, resp) = transport.execute(
                    method = "GET",
                    url = endpoint,
                    headers = mapOf("Accept" to "application/json"),
                    body = null,
                    timeoutMs = DEFAULT_TIMEOUT_MS,
                )
                // A 2xx reply with a blank body counts as a failure and the next node is tried.
                if (status in 200..299 && resp.isNotBlank()) {
                    // The candidate list was copied before the loop, so replacing knownNodes here
                    // does not disturb the iteration; the same JSON then feeds each manager's
                    // update.
                    parseNodesFromBootstrap(context, resp)
                    // Bootstrap carries the current advisory feed.
                    AdvisoryFeedManager.updateFromBootstrap(resp)
                    ShelterManager.updateFromBootstrap(resp)
                    AidManager.updateFromBootstrap(resp)
                    GnReviewManager.updateFromBootstrap(resp)
                    // The answering node becomes active and loses any failure mark.
                    synchronized(this) {
                        failedNodes.remove(nodeUrl.trimEnd('/'))
                        activeNodeUrl = nodeUrl.trimEnd('/')
                    }
                    return true
                }
                markNodeFailed(nodeUrl)
            } catch (_: Throwable) {
                markNodeFailed(nodeUrl)
            }
        }
        return false
    }

    /**
     * Applies verified signed relay numbers and the verified `hx_directory` node list
     * from bootstrap JSON.
     */
    private fun parseNodesFromBootstrap(context: Context?, rawJson: String) {
        // One timestamp serves both signature checks.
        val nowSec = System.currentTimeMillis() / 1000
        // Persist relay numbers only from verified signed envelopes.
        val relayEnvJson = EdgeTrust.extractObjectField(rawJson, "relay_numbers_signed")
        // Relay numbers are stored only when the signed envelope verifies against the pinned root
        // at this time; an unverified envelope is ignored silently.
        if (relayEnvJson != null) {
            val relayNums = EdgeTrust.verifyRelayNumbers(
                relayEnvJson,
                EdgeTrust.pinnedRootHex,
                nowSec,
            )
            if (relayNums != null) RelayNumbersManager.saveSignedRelayNumbers(context, relayNums)
        }

        // hx_directory envelope
        val envJson = EdgeTrust.extractObjectField(rawJson, "hx_directory") ?: return

        // A directory that fails verification leaves the node list unchanged.
        val discovered = EdgeTrust.verifyDirectory(
            envJson = envJson,
            rootHex = EdgeTrust.pinnedRootHex,
            nowSec = nowSec,
        )?.toMutableList() ?: return

        // An empty verified list also leaves nodes unchanged; the saved list is the merged one,
        // seeds included.
        if (discovered.isNotEmpty()) {
            setKnownNodes(discovered)
            persistKnownNodes(context, knownNodes.toList())
        }
    }

    /**
     * Weak-network discovery: try seed and known Hx nodes, fetch and verify the directory,
     * and persist the resulting node list. Falls back to [fetchBootstrap] when no node
     * yields a verified directory.
     */
    fun discoverDirectoryFromSeeds(
        context: Context? = null,
        transport: AuthHttpTransport = DefaultAuthHttpTransport,
    ): Boolean {
        // Unlike candidateNodesInOrder, order is fixed (seeds, then known nodes) and failure marks
        // are ignored; when no node yields a verified directory the method falls back to
        // fetchBootstrap.
        val seeds = (MobileAppMain.SEED_NODE_URLS + knownNodes)
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") }
            .distinct()

        for (nodeUrl in seeds) {
            val endpoint = "$nodeUrl/api/v1/swarm/directory"
            val discovered = try {
                val (status, resp) = transport.execute(
                    method = "GET",
                    url = endpoint,
                    headers = mapOf("Accept" to "application/json"),
                    body = null,
                    timeoutMs = DEFAULT_TIMEOUT_MS,
                )
                // A non-2xx or blank reply moves to the next node without marking it failed.
                if (status !in 200..299 || resp.isBlank()) continue
                val nowSec = System.currentTimeMillis() / 1000
                // Accepts the envelope either wrapped in an hx_directory field or as the whole
                // body.
                val envJson = EdgeTrust.extractObjectField(resp, "hx_directory") ?: resp
                // A verified non-empty list replaces knownNodes, and the merged snapshot becomes
                // the list to save.
                EdgeTrust.verifyDirectory(
                    envJson = envJson,
                    rootHex = EdgeTrust.pinnedRootHex,
                    nowSec = nowSec,
                )?.takeIf { it.isNotEmpty() }?.let {
                    setKnownNodes(it)
                    knownNodes.toList()
                } ?: continue
            } catch (_: Throwable) {
                continue
            }

            // Saving swallows its own errors, so this block normally completes and adopts the
            // node.
            try {
                persistKnownNodes(context, discovered)
                synchronized(this) {
                    // The URL is already normalized, so it matches failedNodes entries directly.
                    failedNodes.remove(nodeUrl)
                    activeNodeUrl = nodeUrl
                }
                return true
            } catch (_: Throwable) {
                // Persistence/adoption is best-effort; try the next node.
            }
        }
        // Fall back to direct bootstrap on configured seeds.
        return fetchBootstrap(context, transport)
    }

    /**
     * POST `/api/v1/mobile/submissions` on Hx nodes with persistent round-robin retry until
     * [windowMs] elapses (the first attempt is always made). Pauses up to
     * [RETRY_ROUND_BACKOFF_MS] between full rounds, rotates [candidateNodesInOrder],
     * and stops immediately on fatal officer-role or verified-incident rejections.
     */
    fun submitToSwarmWithRetryWindow(
        submissionType: String,
        payloadJson: String,
        actorId: String = "guest",
        transport: AuthHttpTransport = DefaultAuthHttpTransport,
        windowMs: Long = DATA_RETRY_WINDOW_MS,
        onProgress: ((attempt: Int, elapsedMs: Long, windowMs: Long) -> Unit)? = null,
    ): SwarmRetryOutcome {
        val cleanPayload = payloadJson.trim()
        // An object payload is embedded as JSON; anything else, arrays included, is sent as an
        // escaped string, e.g. hello becomes "hello".
        val bodyPayloadJson = when {
            cleanPayload.startsWith("{") && cleanPayload.endsWith("}") -> cleanPayload
            else -> "\"${esc(cleanPayload)}\""
        }
        val actor = actorId.ifBlank { "guest" }
        // Elapsed time uses the replaceable monotonic clock, so wall-clock changes do not stretch
        // or cut the window.
        val startMs = clockMs()
        var attempts = 0

        // The loop ends only through one of the returns below.
        while (true) {
            // Candidates are recomputed each round, so nodes that failed last round move to the
            // back.
            val candidates = candidateNodesInOrder(actor)
            for (nodeUrl in candidates) {
                val elapsedNow = (clockMs() - startMs).coerceAtLeast(0L)
                // The first attempt always runs, so a window of 0 still makes exactly one request.
                if (attempts > 0 && elapsedNow >= windowMs) {
                    return SwarmRetryOutcome(
                        success = false,
                        refOrError = "ALL_SWARM_NODES_UNREACHABLE",
                        attempts = attempts,
                        elapsedMs = elapsedNow,
                    )
                }
                attempts++
                onProgress?.invoke(attempts, elapsedNow, windowMs)

                // e.g. window 60000: at 0 ms the timeout is 10000, at 55000 ms it is 5000, and at
                // 59800 ms the 500 ms floor applies.
                val remainingMs = (windowMs - elapsedNow).coerceAtLeast(500L)
                val timeoutMs = minOf(PER_ATTEMPT_HTTP_TIMEOUT_MS.toLong(), remainingMs).toInt().coerceAtLeast(500)

                // The body is rebuilt for every attempt, so client_timestamp reflects that
                // attempt's wall clock.
                val body = """{"submission_type":"${esc(submissionType)}","actor_id":"${esc(actor)}","payload":$bodyPayloadJson,"client_timestamp":${System.currentTimeMillis()}}"""
                val endpoint = "${nodeUrl.trimEnd('/')}/api/v1/mobile/submissions"
                val headers = mutableMapOf("Content-Type" to "application/json", "Accept" to "application/json")
                // The bearer token is resolved per attempt and added only when a usable session
                // token exists.
                resolveActiveSessionBearerToken()?.let { headers["Authorization"] = "Bearer $it" }
                // Only these types treat auth errors as fatal; mission_status and mission_complete
                // are retried like citizen submissions.
                val isOfficerOnly = submissionType.trim().lowercase(Locale.US) in setOf(
                    "mission_checkin", "gn_decision", "shelter_sync",
                    "shelter_checkin", "officer_update",
                )
                try {
                    val (status, resp) = transport.execute(
                        method = "POST",
                        url = endpoint,
                        headers = headers,
                        body = body,
                        timeoutMs = timeoutMs,
                    )
                    if (status in 200..299) {
                        synchronized(this) {
                            failedNodes.remove(nodeUrl.trimEnd('/'))
                            activeNodeUrl = nodeUrl.trimEnd('/')
                        }
                        // The reference prefers the submission_id field of the reply.
                        val ref = extractStr(resp, "submission_id", extractStr(resp, "", ""))
                            .ifBlank { "" }
                        return SwarmRetryOutcome(
                            success = true,
                            refOrError = ref,
                            attempts = attempts,
                            elapsedMs = (clockMs() - startMs).coerceAtLeast(0L),
                        )
                    }
                    // For officer-only types, 401, 403 or 422 stop at once; for other types these
                    // statuses just mark the node failed.
                    if (isOfficerOnly && (status == 401 || status == 403 || status == 422)) {
                        return SwarmRetryOutcome(
                            success = false,
                            refOrError = "FORBIDDEN_FIELD_ROLE: HTTP $status",
                            fatalRejection = true,
                            attempts = attempts,
                            elapsedMs = (clockMs() - startMs).coerceAtLeast(0L),
                        )
                    }
                    // A 400 or 422 whose body mentions VERIFIED_INCIDENT_REQUIRED, in any case, is
                    // fatal; officer-only 422s were already returned above.
                    if (status == 400 || status == 422) {
                        val verifyMsg = "VERIFIED_INCIDENT_REQUIRED"
                        if (resp.contains(verifyMsg, ignoreCase = true)) {
                            return SwarmRetryOutcome(
                                success = false,
                                refOrError = "$verifyMsg: Relief requests are permitted only for verified incidents",
                                fatalRejection = true,
                                attempts = attempts,
                                elapsedMs = (clockMs() - startMs).coerceAtLeast(0L),
                            )
                        }
                    }
                    // Every other status marks the node failed and moves on.
                    markNodeFailed(nodeUrl)
                } catch (e: Throwable) {
                    markNodeFailed(nodeUrl)
                }
            }

            // After a full round with no success the window is checked before pausing.
            val elapsedAfterRound = (clockMs() - startMs).coerceAtLeast(0L)
            if (elapsedAfterRound >= windowMs) {
                return SwarmRetryOutcome(
                    success = false,
                    refOrError = "ALL_SWARM_NODES_UNREACHABLE",
                    attempts = attempts,
                    elapsedMs = elapsedAfterRound,
                )
            }
            // The pause never runs past the window; e.g. 59000 ms elapsed gives a 1000 ms sleep.
            val sleepDur = minOf(RETRY_ROUND_BACKOFF_MS, windowMs - elapsedAfterRound)
            if (sleepDur > 0) {
                try {
                    // The default sleep restores the interrupt flag instead of throwing, so this
                    // branch needs a sleep replacement that throws.
                    sleepMs(sleepDur)
                } catch (e: InterruptedException) {
                    return SwarmRetryOutcome(
                        success = false,
                        refOrError = "INTERRUPTED",
                        attempts = attempts,
                        elapsedMs = (clockMs() - startMs).coerceAtLeast(0L),
                    )
                }
            }
            // Checked again after sleeping so no new round starts once the window has closed.
            val afterSleep = (clockMs() - startMs).coerceAtLeast(0L)
            if (afterSleep >= windowMs) {
                return SwarmRetryOutcome(
                    success = false,
                    refOrError = "ALL_SWARM_NODES_UNREACHABLE",
                    attempts = attempts,
                    elapsedMs = afterSleep,
                )
            }
        }
    }

    /** POST form submission with round-robin + failover. Returns (success, refOrError). */
    fun submitToSwarm(
        submissionType: String,
        payloadJson: String,
        actorId: String = "guest",
        transport: AuthHttpTransport = DefaultAuthHttpTransport,
    ): Pair<Boolean, String> {
        // One pass with one body and one timestamp; it keeps the officer-only rule but has no
        // verified-incident check and no retry window.
        val candidates = candidateNodesInOrder(actorId.ifBlank { "guest" })
        val cleanPayload = payloadJson.trim()
        val bodyPayloadJson = when {
            cleanPayload.startsWith("{") && cleanPayload.endsWith("}") -> cleanPayload
            else -> "\"${esc(cleanPayload)}\""
        }
        val body =
            """{"submission_type":"${esc(submissionType)}","actor_id":"${esc(actorId.ifBlank { "guest" })}","payload":$bodyPayloadJson,"client_timestamp":${System.currentTimeMillis()}}"""

        val postHeaders = mutableMapOf("Content-Type" to "application/json", "Accept" to "application/json")
        resolveActiveSessionBearerToken()?.let { postHeaders["Authorization"] = "Bearer $it" }

        val isOfficerOnly = submissionType.trim().lowercase(Locale.US) in setOf(
            "mission_checkin",
            "gn_decision",
            "shelter_sync",
            "shelter_checkin",
            "officer_update",
        )

        for (nodeUrl in candidates) {
            val endpoint = "${nodeUrl.trimEnd('/')}/api/v1/mobile/submissions"
            try {
                val (status, resp) = transport.execute(
                    method = "POST",
                    url = endpoint,
                    headers = postHeaders,
                    body = body,
                    timeoutMs = DEFAULT_TIMEOUT_MS,
                )
                if (status in 200..299) {
                    synchronized(this) {
                        failedNodes.remove(nodeUrl.trimEnd('/'))
                        activeNodeUrl = nodeUrl.trimEnd('/')
                    }
                    val ref = extractStr(resp, "submission_id", extractStr(resp, "", ""))
                        .ifBlank { "" }
                    // The reference comes from submission_id in the reply.
                    return true to ref
                }
                if (isOfficerOnly && (status == 401 || status == 403 || status == 422)) {
                    // Ends early for officer-only types without trying other nodes.
                    return false to "FORBIDDEN_FIELD_ROLE: HTTP $status"
                }
                markNodeFailed(nodeUrl)
            } catch (_: Throwable) {
                // try next HXx candidate
                markNodeFailed(nodeUrl)
            }
        }
        // Reached when every candidate failed or threw.
        return false to "ALL_SWARM_NODES_UNREACHABLE"
    }

    private fun resolveActiveSessionBearerToken(): String? {
        // The auth-state token is preferred, and the saved session's token is used when the state
        // has none.
        val stateTok = (AuthSessionManager.getCurrentState() as? AuthState.Authenticated)?.accessToken?.trim().orEmpty()
        val tok = stateTok.ifBlank {
            AuthManager.currentSession?.accessToken?.trim().orEmpty()
        }
        // Blank or synthetic tokens produce no Authorization header at all.
        if (tok.isBlank() || AuthSessionManager.isSyntheticToken(tok)) return null
        return tok
    }

    /**
     * Uploads one attachment (seqIndex of totalCount) to the submission's attachments
     * endpoint, failing over across Hx nodes.
     */
    fun uploadSubmissionAttachmentSequential(
        submissionId: String,
        seqIndex: Int,
        totalCount: Int,
        photoBase64: String,
        mimeType: String = "image/jpeg",
        fileName: String = "photo_$seqIndex.jpg",
        reportId: String = submissionId,
        transport: AuthHttpTransport = DefaultAuthHttpTransport,
    ): Pair<Boolean, String> {
        // Only the id and the data are checked; seqIndex and totalCount are sent as given.
        val subId = submissionId.trim()
        if (subId.isBlank() || photoBase64.isBlank()) {
            return false to "INVALID_ATTACHMENT_ARGUMENTS"
        }
        // The whole base64 data is escaped into a single JSON body built once for all nodes.
        val body =
            """{"submission_id":"${esc(subId)}","report_id":"${esc(reportId)}","seq_index":$seqIndex,"total_count":$totalCount,"mime_type":"${esc(mimeType)}","file_name":"${esc(fileName)}","data_base64":"${esc(photoBase64)}"}"""
        // Keyed by submission id, so all attachments of one submission prefer the same node.
        val candidates = candidateNodesInOrder(subId)
        for (nodeUrl in candidates) {
            // The id is URL-encoded because it forms a path segment.
            val endpoint = "${nodeUrl.trimEnd('/')}/api/v1/mobile/submissions/${
                URLEncoder.encode(subId, "UTF-8")
            }/attachments"
            try {
                val (status, resp) = transport.execute(
                    method = "POST",
                    url = endpoint,
                    headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                    body = body,
                    timeoutMs = ATTACHMENT_TIMEOUT_MS,
                )
                if (status in 200..299) {
                    synchronized(this) {
                        failedNodes.remove(nodeUrl.trimEnd('/'))
                        activeNodeUrl = nodeUrl.trimEnd('/')
                    }
                    // The attachment id falls back to submission_id and then to id-seq, e.g. S1-2.
                    val attId = extractStr(resp, "attachment_id", extractStr(resp, "submission_id", "$subId-$seqIndex"))
                    return true to attId
                }
                markNodeFailed(nodeUrl)
            } catch (_: Throwable) {
                markNodeFailed(nodeUrl)
            }
        }
        return false to "ATTACHMENT_UPLOAD_FAILED"
    }

    /**
     * Fire-and-forget async submit (used when caller thread is the UI thread).
     * Delegates to [dispatchWithCascade] on a background thread.
     */
    fun submitToSwarmAsync(
        submissionType: String,
        payloadJson: String,
        actorId: String = "guest",
        context: Context? = null,
        summaryText: String = "",
    ) {
        // Each call starts a new thread; the result is visible only through lastDispatchResult,
        // since record id and coordinates take the cascade defaults and exceptions are dropped.
        Thread {
            try {
                dispatchWithCascade(
                    context = context,
                    submissionType = submissionType,
                    actorId = actorId,
                    summaryText = summaryText.ifBlank { submissionType },
                    payloadJson = payloadJson,
                )
            } catch (_: Throwable) {
                // Never crash on async dispatch
            }
        }.start()
    }
}
