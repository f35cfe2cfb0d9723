/*
 * Coordinates field-mode work for a signed-in user: it pulls the live mission feed and the GN
 * review queue from the server into shared lists, and sends mission check-ins, GN decisions and
 * shelter occupancy updates. Each fetch and action first passes a private session gate that checks
 * role and token, then calls the server through a swappable AuthHttpTransport. On HTTP 401 it logs
 * the user out, and on 403 it asks the server to refresh the role. Field actions go through
 * submitAuthenticatedFieldAction, which tries the REST submissions endpoint, then SMS relay
 * frames, then a pigeon spool. Outcomes come back as Result values and are mostly echoed into
 * lastStatusBanner.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Context
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.CascadeChannel
import lk.gov.dmc.sldms.mobile.core.TransmissionResult

object FieldWorkspaceCoordinator {

    /** Mission rows from the latest live mission fetch. */
    val liveMissions: CopyOnWriteArrayList<MissionEntity> = CopyOnWriteArrayList()

    /** Pending GN review items from the latest live queue fetch. */
    val liveGnQueue: CopyOnWriteArrayList<GnReviewItem> = CopyOnWriteArrayList()

    /** Currently focused mission id. */
    @Volatile
    var selectedMissionId: String? = null

    /** Human-readable outcome of the last fetch or field action. */
    @Volatile
    var lastStatusBanner: String = ""

    /**
     * Default transport used whenever a caller omits the transport argument. Default arguments are
     * evaluated on each call, so swapping this value affects every later call. resetForTesting
     * puts DefaultAuthHttpTransport back.
     */
    @Volatile
    var httpTransport: AuthHttpTransport = DefaultAuthHttpTransport

    /**
     * Restores only this object's own state. The mirrors in MissionExecutionManager and
     * GnReviewManager keep whatever earlier fetches put there.
     */
    fun resetForTesting() {
        liveMissions.clear()
        liveGnQueue.clear()
        selectedMissionId = null
        lastStatusBanner = ""
        httpTransport = DefaultAuthHttpTransport
    }

    // ------------------------------------------------------------------ //
    // Authorization gates
    // ------------------------------------------------------------------ //

    private fun requireValidToken(state: AuthState.Authenticated): String {
        // Trimming first means a whitespace-only token counts as missing, and the token returned
        // for the Bearer header has no surrounding spaces.
        val tok = state.accessToken.trim()
        if (tok.isBlank()) {
            throw SecurityException("FORBIDDEN: Missing Core-issued access token")
        }
        // An Authenticated state can still carry a synthetic token, and such a token is refused
        // here for every server call.
        if (AuthSessionManager.isSyntheticToken(tok)) {
            throw SecurityException("FORBIDDEN: Synthetic edge token rejected")
        }
        return tok
    }

    /**
     * Gate order: the session must be Authenticated, then must hold a mission role, then must
     * carry a usable token. Each failure throws SecurityException, which the caller's runCatching
     * turns into Result.failure. The result pairs the state with the trimmed token.
     */
    private fun requireMissionSession(): Pair<AuthState.Authenticated, String> {
        val state = AuthSessionManager.getCurrentState() as? AuthState.Authenticated
            ?: throw SecurityException("UNAUTHORIZED: Sign-in required for Field Mode missions")
        if (!AuthSessionManager.hasMissionRole()) {
            throw SecurityException(
                "FORBIDDEN: Responder or Disaster Officer role required for missions " +
                    "(current=${state.role})",
            )
        }
        return state to requireValidToken(state)
    }

    /**
     * Same three-step gate as requireMissionSession, but it requires the GN officer role instead
     * of a mission role.
     */
    private fun requireGnOfficerSession(): Pair<AuthState.Authenticated, String> {
        val state = AuthSessionManager.getCurrentState() as? AuthState.Authenticated
            ?: throw SecurityException("UNAUTHORIZED: Sign-in required for GN review queue")
        if (!AuthSessionManager.hasGnOfficerRole()) {
            throw SecurityException(
                "FORBIDDEN: Grama Niladhari Officer role required for GN review queue " +
                    "(current=${state.role})",
            )
        }
        return state to requireValidToken(state)
    }

    // ------------------------------------------------------------------ //
    // GLOBAL LIVE MISSION FEED
    // ------------------------------------------------------------------ //

    /**
     * Fetches the signed-in responder's mission assignments and replaces [liveMissions];
     * the parsed missions are also mirrored into MissionExecutionManager's in-memory store.
     */
    fun fetchLiveMissions(
        baseUrl: String,
        transport: AuthHttpTransport = httpTransport,
        context: Context? = null,
    ): Result<List<MissionEntity>> {
        // runCatching is inline, so each `return Result.failure(...)` inside the lambda exits
        // fetchLiveMissions directly with that failure. Thrown exceptions, including those from
        // the session gate, become a failure instead.
        return runCatching {
            val (_, token) = requireMissionSession()
            val cleanBase = baseUrl.trimEnd(*charArrayOf())
            if (cleanBase.isBlank()) {
                // The URL is checked after the session gate, so an unauthenticated caller gets the
                // SecurityException even when the base URL is blank.
                return Result.failure(IllegalArgumentException("Missing Hx Swarm base URL"))
            }
            val url = "$cleanBase/api/v1/mobile/field/missions"
            val (code, resp) = transport.execute(
                method = "GET",
                url = url,
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Accept" to "application/json",
                ),
                body = null,
                timeoutMs = 8000,
            )
            // Both denial codes drop the cached missions and the selection before failing. 401
            // ends the session. 403 refreshes the role, so the next gate check may reject the
            // caller earlier.
            when (code) {
                401, 403 -> {
                    liveMissions.clear()
                    selectedMissionId = null
                    if (code == 401) {
                        AuthManager.logout(context)
                    } else {
                        AuthSessionManager.refreshRoleFromSwarm(cleanBase, transport, context)
                    }
                    return Result.failure(SecurityException("Field missions access denied (HTTP $code)"))
                }
            }
            // Any other non-2xx code, for example 500, leaves liveMissions and the selection
            // untouched, so the previous snapshot stays visible.
            if (code !in 200..299) {
                return Result.failure(IllegalStateException("Failed to fetch live missions (HTTP $code)"))
            }
            // Parsing happens before the clear, so an exception while parsing leaves the old list
            // in place.
            val parsed = parseMissionsJson(resp)
            liveMissions.clear()
            liveMissions.addAll(parsed)
            // Keep MissionExecutionManager's in-memory snapshot aligned with the live feed.
            for (m in parsed) {
                // The mirror store is nullable, and when it is null this step is skipped. Entries
                // are set by id only, so missions that drop out of the feed stay in that store.
                MissionExecutionManager.inMemoryMissions?.set(m.id, m)
            }
            // The selection survives only if it is still in the feed; otherwise the first mission
            // is chosen, or null for an empty feed. Example: selected "M2" with feed [M1, M3]
            // gives "M1".
            if (selectedMissionId == null || parsed.none { it.id == selectedMissionId }) {
                selectedMissionId = parsed.firstOrNull()?.id
            }
            lastStatusBanner = "Loaded ${parsed.size} live mission(s)"
            parsed
        }
    }

    /** Trims, drops whitespace and dashes, and upper-cases a GN division code for comparison. */
    private fun normalizeGnKey(raw: String): String =
        raw.trim().filter { !it.isWhitespace() && it != '-' }.uppercase(Locale.US)

    // ------------------------------------------------------------------ //
    // GLOBAL LIVE GN QUEUE FEED
    // ------------------------------------------------------------------ //

    /**
     * Fetches pending citizen verification submissions for the signed-in GN officer's
     * division and replaces [liveGnQueue]. Uses
     * GET /api/v1/mobile/field/gn-queue?gn_pcode=<officer division code>
     */
    fun fetchLiveGnQueue(
        baseUrl: String,
        transport: AuthHttpTransport = httpTransport,
        context: Context? = null,
    ): Result<List<GnReviewItem>> {
        return runCatching {
            val (state, token) = requireGnOfficerSession()
            val cleanBase = baseUrl.trimEnd(*charArrayOf())
            if (cleanBase.isBlank()) {
                return Result.failure(IllegalArgumentException("Missing Hx Swarm base URL"))
            }
            // National GN admins may proceed without a division of their own, and they are also
            // exempt from the cross-GN check in submitGnDecision.
            val national = AuthSessionManager.isNationalGnAdmin(state)
            val officerGn = state.gnPcode?.trim().orEmpty()
            // A non-national officer whose code is blank, or blank after normalization, is refused
            // before any network call.
            if (!national && normalizeGnKey(officerGn).isEmpty()) {
                return Result.failure(
                    SecurityException("FORBIDDEN_MISSING_GN_SCOPE: GN officer has no assigned GN division scope"),
                )
            }
            // The query carries the trimmed raw code, URL-encoded, not the normalized key. When
            // there is no code, the parameter is left out entirely.
            val gnQuery = if (officerGn.isBlank()) {
                ""
            } else {
                "?gn_pcode=${URLEncoder.encode(officerGn, "UTF-8")}"
            }
            val url = "$cleanBase/api/v1/mobile/field/gn-queue$gnQuery"
            val (code, resp) = transport.execute(
                method = "GET",
                url = url,
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Accept" to "application/json",
                ),
                body = null,
                timeoutMs = 8000,
            )
            // A denial also empties GnReviewManager.liveBootstrapQueue, so neither cache keeps
            // entries the server no longer allows.
            when (code) {
                401, 403 -> {
                    liveGnQueue.clear()
                    GnReviewManager.liveBootstrapQueue.clear()
                    if (code == 401) {
                        AuthManager.logout(context)
                    } else {
                        AuthSessionManager.refreshRoleFromSwarm(cleanBase, transport, context)
                    }
                    return Result.failure(SecurityException("GN review queue access denied (HTTP $code)"))
                }
            }
            if (code !in 200..299) {
                return Result.failure(IllegalStateException("Failed to fetch GN review queue (HTTP $code)"))
            }
            // Items are parsed before either cache is cleared. On success, both caches are
            // replaced with the same item list.
            val items = parseGnQueueJson(resp)
            liveGnQueue.clear()
            liveGnQueue.addAll(items)
            GnReviewManager.liveBootstrapQueue.clear()
            GnReviewManager.liveBootstrapQueue.addAll(items)
            lastStatusBanner = "Loaded ${items.size} pending GN review application(s)"
            items
        }
    }

    // ------------------------------------------------------------------ //
    // AUTHENTICATED FIELD ACTIONS (REST primary → relay fallback)
    // ------------------------------------------------------------------ //

    fun dispatchMissionCheckin(
        missionId: String,
        statusCode: String,
        note: String,
        latitude: Double? = null,
        longitude: Double? = null,
        batteryPct: Int = 100,
        baseUrl: String,
        transport: AuthHttpTransport = httpTransport,
        smsTransport: SmsTransport? = null,
        context: Context? = null,
    ): Result<TransmissionResult> {
        // Flow: the gate checks the session, the status code is normalized, a JSON payload is
        // built and sent through the REST/SMS/pigeon cascade, and on success the local mission
        // status is updated. Any failed transmission is thrown as SecurityException, so the caller
        // always receives Result.failure in that case.
        return runCatching {
            val (state, token) = requireMissionSession()
            val cleanMissionId = missionId.trim()
            if (cleanMissionId.isBlank()) {
                return Result.failure(IllegalArgumentException("Mission ID is required"))
            }
            // Takes the text before the first dash, or empty when there is no dash. Example:
            // "AB-XYZ" gives "AB". This prefix is passed with the full code to the codebook
            // normalizer.
            val olcTwoLetter = statusCode.substringBefore("-", "").ifBlank { "" }
            val normCode = CodebookHierarchy.normalizeSituationCode(statusCode.ifBlank { "" }, olcTwoLetter)
            val isComplete = normCode.equals("", ignoreCase = true)
            // The completion flag picks the submission_type and status sent here, and later the
            // local status written back: COMPLETED versus ON_SCENE.
            val submissionType = if (isComplete) "mission_complete" else "mission_checkin"
            val mappedStatus = if (isComplete) "completed" else "checked_in"

            val payloadJson = buildString {
                append("{")
                append("\"mission_id\":\"${escapeJsonSubmission(cleanMissionId)}\",")
                append("\"status_code\":\"${escapeJsonSubmission(normCode)}\",")
                append("\"status\":\"$mappedStatus\",")
                append("\"note\":\"${escapeJsonSubmission(note)}\",")
                // Battery is clamped into 0..100. For example, 140 is sent as 100 and -5 as 0.
                append("\"battery_pct\":${batteryPct.coerceIn(0, 100)},")
                // A missing coordinate is written as the JSON literal null rather than a number.
                append("\"latitude\":${latitude?.let { String.format(Locale.US, "", it) } ?: "null"},")
                append("\"longitude\":${longitude?.let { String.format(Locale.US, "", it) } ?: "null"}")
                append("}")
            }

            // summaryNote holds the normalized code plus the first 24 characters of the note, and
            // only the relay frames use it. Missing coordinates are passed to the cascade as 0.0.
            val tx = submitAuthenticatedFieldAction(
                submissionType = submissionType,
                recordId = cleanMissionId,
                actorId = state.userId,
                token = token,
                payloadJson = payloadJson,
                summaryNote = "$normCode:${note.take(24)}",
                latitude = latitude ?: 0.0,
                longitude = longitude ?: 0.0,
                baseUrl = baseUrl,
                transport = transport,
                smsTransport = smsTransport,
                context = context,
            )
            // A pigeon spool that was accepted also counts as success. In that case the local
            // status changes even though the server has not received anything yet.
            if (tx.success) {
                val targetExecStatus = if (isComplete) {
                    MissionExecutionStatus.COMPLETED
                } else {
                    MissionExecutionStatus.ON_SCENE
                }
                // Index assignment on the copy-on-write list replaces each row with the matching
                // id; every duplicate row with that id gets the same new status.
                for (i in liveMissions.indices) {
                    if (liveMissions[i].id == cleanMissionId) {
                        liveMissions[i] = liveMissions[i].copy(status = targetExecStatus)
                    }
                }
                // Only a mission already in the mirror store is updated; a missing id is not
                // inserted.
                MissionExecutionManager.inMemoryMissions?.get(cleanMissionId)?.let { existing ->
                    MissionExecutionManager.inMemoryMissions?.set(
                        cleanMissionId,
                        existing.copy(status = targetExecStatus),
                    )
                }
            }
            // The banner is written on both outcomes, so a failure shows the cascade's error text.
            lastStatusBanner = if (tx.success) {
                "Mission $cleanMissionId ${if (isComplete) "completed" else "check-in sent"} (${tx.channelUsed})"
            } else {
                tx.error ?: "Mission check-in failed"
            }
            // A failure is rethrown rather than returned, so runCatching wraps it as
            // SecurityException whatever the transport's actual cause was.
            if (tx.success) {
                tx
            } else {
                throw SecurityException(tx.error ?: "Mission check-in rejected")
            }
        }
    }

    /**
     * Validation runs in order: session gate, citizen id, decision value, self-approval, officer
     * scope, then cross-GN scope. Only after all pass is anything sent. The decision goes first to
     * the dedicated REST endpoint and falls back to the field-action cascade. After it is
     * delivered, the caches are updated.
     */
    fun submitGnDecision(
        citizenId: String,
        decision: String,
        notes: String,
        votersPage: String = "",
        baseUrl: String,
        transport: AuthHttpTransport = httpTransport,
        smsTransport: SmsTransport? = null,
        context: Context? = null,
    ): Result<GnDecisionResult> {
        return runCatching {
            val (state, token) = requireGnOfficerSession()
            val cleanCitizenId = citizenId.trim()
            // Decisions are matched without regard to case or padding; " approved " becomes
            // "APPROVED".
            val normDecision = decision.trim().uppercase(Locale.US)
            if (cleanCitizenId.isBlank()) {
                return Result.failure(IllegalArgumentException("citizenId is required"))
            }
            if (normDecision !in setOf("APPROVED", "REJECTED", "QUERIED")) {
                return Result.failure(IllegalArgumentException("Unsupported GN decision: $decision"))
            }
            // The id is compared to the officer's user id, and to the email only when the email is
            // non-blank, both ignoring case.
            if (cleanCitizenId.equals(state.userId, ignoreCase = true) ||
                (state.email.isNotBlank() && cleanCitizenId.equals(state.email, ignoreCase = true))
            ) {
                return Result.failure(
                    SecurityException("SELF_APPROVAL_FORBIDDEN: Officers cannot verify their own citizen profile"),
                )
            }

            // The live queue is searched first, then GnReviewManager's in-memory queue. When
            // neither holds the citizen, there is no item GN code, so the cross-GN check is
            // skipped and confirmed_nic is sent empty.
            val queuedItem = liveGnQueue.firstOrNull { it.citizenId == cleanCitizenId }
                ?: GnReviewManager.inMemoryQueue?.firstOrNull { it.citizenId == cleanCitizenId }
            val national = AuthSessionManager.isNationalGnAdmin(state)
            val officerGn = state.gnPcode?.trim().orEmpty()
            val officerGnNorm = normalizeGnKey(officerGn)
            if (!national && officerGnNorm.isEmpty()) {
                return Result.failure(
                    SecurityException("FORBIDDEN_MISSING_GN_SCOPE: GN officer has no assigned GN division scope"),
                )
            }
            val itemGn = queuedItem?.gnDivisionCode?.trim().orEmpty()
            // Scopes are compared as normalized keys, so "COL-012" on the item matches an officer
            // scope of "col012".
            if (!national && itemGn.isNotBlank() && normalizeGnKey(itemGn) != officerGnNorm) {
                return Result.failure(
                    SecurityException("FORBIDDEN: Cross-GN decision denied for $itemGn (officer scope=$officerGn)"),
                )
            }

            val cleanBase = baseUrl.trimEnd(*charArrayOf())
            val payloadJson = buildString {
                append("{")
                append("\"citizen_id\":\"${escapeJsonSubmission(cleanCitizenId)}\",")
                append("\"confirmed_nic\":\"${escapeJsonSubmission(queuedItem?.nicNumberMasked.orEmpty())}\",")
                // gn_pcode is added only when the queued item supplies one, which keeps the object
                // valid when it is absent.
                if (itemGn.isNotBlank()) {
                    append("\"gn_pcode\":\"${escapeJsonSubmission(itemGn)}\",")
                }
                append("\"decision\":\"$normDecision\",")
                append("\"notes\":\"${escapeJsonSubmission(notes)}\",")
                // A blank page is sent as JSON null; otherwise it is sent as an escaped string.
                append(
                    "\"voters_register_page\":${
                        if (votersPage.isBlank()) "null" else "\"${escapeJsonSubmission(votersPage)}\""
                    }",
                )
                append("}")
            }

            // Becomes true only on a 2xx from the direct decision endpoint. Otherwise the cascade
            // below runs.
            var delivered = false
            if (cleanBase.isNotBlank()) {
                val url = "$cleanBase/api/v1/citizen/verify/gn-decision"
                // This inner runCatching swallows transport exceptions so that they reach the
                // fallback. Its `return` still exits submitGnDecision directly.
                runCatching {
                    val (code, resp) = transport.execute(
                        method = "POST",
                        url = url,
                        headers = mapOf(
                            "Authorization" to "Bearer $token",
                            "Content-Type" to "application/json",
                            "Accept" to "application/json",
                        ),
                        body = payloadJson,
                        timeoutMs = 8000,
                    )
                    when (code) {
                        401 -> AuthManager.logout(context)
                        403 -> AuthSessionManager.refreshRoleFromSwarm(cleanBase, transport, context)
                    }
                    // A 4xx, including 401 and 403 after their session handling, ends the call
                    // with the response body in the message. A 5xx or other code falls through to
                    // the fallback.
                    if (code in 200..299) {
                        delivered = true
                    } else if (code in 400..499) {
                        return Result.failure(SecurityException("GN decision rejected (HTTP $code): $resp"))
                    }
                }
            }
            if (!delivered) {
                // The same payload is sent as a gn_decision submission. With a non-blank base,
                // this means a second REST attempt at the submissions endpoint before SMS or
                // pigeon.
                val tx = submitAuthenticatedFieldAction(
                    submissionType = "gn_decision",
                    recordId = cleanCitizenId,
                    actorId = state.userId,
                    token = token,
                    payloadJson = payloadJson,
                    summaryNote = "$normDecision:$cleanCitizenId",
                    latitude = 0.0,
                    longitude = 0.0,
                    baseUrl = baseUrl,
                    transport = transport,
                    smsTransport = smsTransport,
                    context = context,
                )
                if (!tx.success) {
                    return Result.failure(SecurityException(tx.error ?: "GN decision transmission failed"))
                }
            }

            // The citizen leaves both live queues. The in-memory queue keeps its row but records
            // the decision and notes on it.
            liveGnQueue.removeAll { it.citizenId == cleanCitizenId }
            GnReviewManager.liveBootstrapQueue.removeAll { it.citizenId == cleanCitizenId }
            GnReviewManager.inMemoryQueue?.let { q ->
                val idx = q.indexOfFirst { it.citizenId == cleanCitizenId }
                if (idx >= 0) {
                    q[idx] = q[idx].copy(status = normDecision, decisionNotes = notes)
                }
            }

            // QUERIED, the only remaining accepted value, lands in the else branch.
            val msg = when (normDecision) {
                "APPROVED" -> "Citizen verified ($cleanCitizenId)"
                "REJECTED" -> "Application rejected ($cleanCitizenId)"
                else -> "Clarification requested ($cleanCitizenId)"
            }
            lastStatusBanner = msg
            GnDecisionResult(
                success = true,
                decision = normDecision,
                citizenId = cleanCitizenId,
                message = msg,
            )
        }
    }

    fun submitShelterOccupancySync(
        shelterId: String,
        currentOccupancy: Int,
        capacity: Int,
        openStatus: String = "open",
        baseUrl: String,
        transport: AuthHttpTransport = httpTransport,
        smsTransport: SmsTransport? = null,
        context: Context? = null,
    ): Result<TransmissionResult> {
        return runCatching {
            // Shelter updates use the mission-role gate, not the GN gate.
            val (state, token) = requireMissionSession()
            val cleanShelterId = shelterId.trim()
            if (cleanShelterId.isBlank()) {
                return Result.failure(IllegalArgumentException("shelterId is required"))
            }
            // Negative counts are clamped to 0. Occupancy is not checked against capacity, so
            // 120/100 is sent as given.
            val safeOcc = currentOccupancy.coerceAtLeast(0)
            val safeCap = capacity.coerceAtLeast(0)
            val payloadJson = buildString {
                append("{")
                append("\"shelter_id\":\"${escapeJsonSubmission(cleanShelterId)}\",")
                append("\"current_occupancy\":$safeOcc,")
                append("\"capacity\":$safeCap,")
                append("\"open_status\":\"${escapeJsonSubmission(openStatus)}\"")
                append("}")
            }
            val tx = submitAuthenticatedFieldAction(
                submissionType = "shelter_sync",
                recordId = cleanShelterId,
                actorId = state.userId,
                token = token,
                payloadJson = payloadJson,
                summaryNote = "$cleanShelterId:$safeOcc/$safeCap:$openStatus",
                latitude = 0.0,
                longitude = 0.0,
                baseUrl = baseUrl,
                transport = transport,
                smsTransport = smsTransport,
                context = context,
            )
            // On success the catalog's shelter object is changed in place; an id that is not in
            // the catalog is ignored.
            if (tx.success) {
                // Mirror the synced occupancy into the local shelter catalog
                ShelterManager.SHELTERS.firstOrNull { it.id == cleanShelterId }?.let { shelter ->
                    shelter.currentOccupancy = safeOcc
                    shelter.openStatus = openStatus
                }
                lastStatusBanner = "Shelter $cleanShelterId synced ($safeOcc/$safeCap)"
                tx
            } else {
                throw SecurityException(tx.error ?: "Shelter sync failed")
            }
        }
    }

    // ------------------------------------------------------------------ //
    // Internal authenticated transport (REST primary → SMS/pigeon fallback)
    // ------------------------------------------------------------------ //

    private fun submitAuthenticatedFieldAction(
        submissionType: String,
        recordId: String,
        actorId: String,
        token: String,
        payloadJson: String,
        summaryNote: String,
        latitude: Double,
        longitude: Double,
        baseUrl: String,
        transport: AuthHttpTransport,
        smsTransport: SmsTransport?,
        context: Context?,
    ): TransmissionResult {
        // Three-step cascade: a REST POST to the submissions endpoint, then SMS relay frames, then
        // a pigeon spool. A 2xx or 4xx from REST is final. Exceptions, other codes or a blank base
        // move on to the relay path.
        val cleanBase = baseUrl.trimEnd(*charArrayOf())
        // Keeps the first 8 characters of a random UUID, for example "a1b2c3d4" from "a1b2c3d4-…".
        // It serves as the message id and as the prefix of each SMS report id.
        val submissionId = "" + UUID.randomUUID().toString().take(8)
        // payloadJson is embedded raw as a nested object, so callers must pass valid JSON.
        // client_timestamp is epoch milliseconds.
        val bodyString = buildString {
            append("{")
            append("\"submission_id\":\"$submissionId\",")
            append("\"submission_type\":\"${escapeJsonSubmission(submissionType)}\",")
            append("\"actor_id\":\"${escapeJsonSubmission(actorId)}\",")
            append("\"payload\":$payloadJson,")
            append("\"client_timestamp\":${System.currentTimeMillis()}")
            append("}")
        }

        if (cleanBase.isNotBlank()) {
            // Exceptions thrown by the transport are swallowed here, so a network failure falls
            // through to the relay path instead of failing the action.
            runCatching {
                val url = "$cleanBase/api/v1/mobile/submissions"
                val (code, resp) = transport.execute(
                    method = "POST",
                    url = url,
                    headers = mapOf(
                        "Authorization" to "Bearer $token",
                        "Content-Type" to "application/json",
                        "Accept" to "application/json",
                    ),
                    body = bodyString,
                    timeoutMs = 8000,
                )
                when (code) {
                    401 -> AuthManager.logout(context)
                    403 -> AuthSessionManager.refreshRoleFromSwarm(cleanBase, transport, context)
                }
                // The server's submission_id is preferred; when the response lacks one, the local
                // id is kept.
                if (code in 200..299) {
                    return TransmissionResult(
                        success = true,
                        channelUsed = CascadeChannel.DATA,
                        messageId = extractStr(resp, "submission_id").ifBlank { submissionId },
                        statusText = "Sent",
                    )
                }
                // Any 4xx stops the cascade with no relay attempt; both 401 and 403 are labelled
                // "Forbidden".
                if (code in 400..499) {
                    val status = when (code) {
                        401 -> "Forbidden"
                        403 -> "Forbidden"
                        else -> "Failed"
                    }
                    return TransmissionResult(
                        success = false,
                        channelUsed = CascadeChannel.DATA,
                        statusText = status,
                        error = "HTTP $code: Field submission rejected ($resp)",
                    )
                }
            }
        }

        // Edge fallback: compact relay uplink then pigeon
        val shards = SwarmNodeRouter.encodeCompactRelayFrames(
            submissionType = if (submissionType == "shelter_sync") "shelter_checkin" else submissionType,
            recordId = recordId,
            actorId = actorId,
            latitude = latitude,
            longitude = longitude,
            summaryText = summaryNote,
            context = context,
        )
        // The public context's numbers are used only when the managed list is empty. Blanks are
        // filtered after that choice, so a managed list holding only blanks yields no numbers and
        // does not fall back.
        val trusted = RelayNumbersManager.getTrustedRelayNumbers(context).ifEmpty {
            PublicContextManager.currentContext?.relayNumbers.orEmpty()
        }.filter { it.isNotBlank() }

        // All shards go to the first trusted number. The SMS path counts as sent only if every
        // sendSms call returns true; a partial send falls through to the pigeon.
        if (smsTransport?.isPermissionGranted() == true && trusted.isNotEmpty()) {
            val dest = trusted.first()
            var sent = 0
            shards.forEachIndexed { idx, smsBody ->
                if (smsTransport.sendSms(dest, smsBody, reportId = "$submissionId-$idx")) sent++
            }
            if (sent == shards.size) {
                return TransmissionResult(
                    success = true,
                    channelUsed = CascadeChannel.SMS_RELAY,
                    messageId = submissionId,
                    statusText = "Sent by SMS",
                    smsFrame = shards.first(),
                    targetDestination = dest,
                )
            }
        }

        // The pigeon envelope carries only the first shard, with a hop limit of 2.
        val envelope = PigeonEnvelope.create(
            encodedFrame = shards.first(),
            hopLimit = 2,
        )
        val pigeonResult = PigeonRelayManager.ingestPigeon(envelope, context = context)
        // Only IngestResult.Accepted counts as success. Any other ingest result reports failure
        // with the spool error.
        return TransmissionResult(
            success = pigeonResult is IngestResult.Accepted,
            channelUsed = CascadeChannel.PIGEON,
            messageId = submissionId,
            statusText = if (pigeonResult is IngestResult.Accepted) "Queued - will send when connected" else "Failed",
            error = if (pigeonResult !is IngestResult.Accepted) "Failed to spool field action" else null,
            smsFrame = shards.first(),
        )
    }

    // ------------------------------------------------------------------ //
    // Lightweight JSON parsers (no heavy dependency; nested-safe)
    // ------------------------------------------------------------------ //

    internal fun parseMissionsJson(rawJson: String): List<MissionEntity> {
        val result = mutableListOf<MissionEntity>()
        // The capture is greedy: it runs from the first "missions": [ to the last ] in the text.
        // When there is no such key, the whole input is scanned for top-level objects.
        val arrayMatch = Regex("\"missions\"\\s*:\\s*\\[(.*)]", RegexOption.DOT_MATCHES_ALL)
            .find(rawJson)
        val blob = arrayMatch?.groupValues?.get(1) ?: rawJson
        for (obj in extractTopLevelObjects(blob)) {
            val id = extractStr(obj, "").ifBlank { extractStr(obj, "mission_id") }
            // Objects that yield no id are skipped rather than stored with a blank id.
            if (id.isBlank()) continue
            // Example: id "m-7" with no code or title gives code "M-7" and title "M-7".
            val code = extractStr(obj, "code").ifBlank { id.uppercase(Locale.US) }
            val title = extractStr(obj, "title").ifBlank { code }
            val target = extractStr(obj, "targetPlace").ifBlank { extractStr(obj, "target_place") }
            // The GN code is taken from the first non-blank of three keys, tried in the order
            // written.
            val gn = extractStr(obj, "targetGNPcode").ifBlank { extractStr(obj, "target_gn_pcode").ifBlank { extractStr(obj, "gn_pcode") } }
            val statusRaw = extractStr(obj, "status").trim().uppercase(Locale.US)
            // Status is upper-cased, so "in_progress" maps to ON_SCENE. Any other exact enum name
            // is used as is, and an unknown or missing status becomes DEPLOYED.
            val status = when (statusRaw) {
                "ON_SCENE", "IN_PROGRESS", "CHECKED_IN" -> MissionExecutionStatus.ON_SCENE
                "COMPLETE", "COMPLETED" -> MissionExecutionStatus.COMPLETED
                else -> MissionExecutionStatus.entries.firstOrNull { it.name == statusRaw } ?: MissionExecutionStatus.DEPLOYED
            }
            result.add(
                MissionEntity(
                    id = id,
                    code = code,
                    title = title,
                    targetPlace = target,
                    targetGNPcode = gn,
                    status = status,
                ),
            )
        }
        return result
    }

    internal fun parseGnQueueJson(rawJson: String): List<GnReviewItem> {
        val result = mutableListOf<GnReviewItem>()
        // Greedy like the missions regex, but it accepts either "items" or "gn_queue" as the array
        // key.
        val arrayMatch = Regex("(?:\"items\"|\"gn_queue\")\\s*:\\s*\\[(.*)]", RegexOption.DOT_MATCHES_ALL)
            .find(rawJson)
        val blob = arrayMatch?.groupValues?.get(1) ?: rawJson
        for (obj in extractTopLevelObjects(blob)) {
            // The citizen id is the first non-blank of citizenId, citizen_id and user_id; rows
            // with none are dropped.
            val citizenId = extractStr(obj, "citizenId")
                .ifBlank { extractStr(obj, "citizen_id") }
                .ifBlank { extractStr(obj, "user_id") }
            if (citizenId.isBlank()) continue
            // Only pending applications are queued; they are stored as PENDING.
            val status = extractStr(obj, "status").ifBlank { "PENDING" }.uppercase(Locale.US)
            // The status check ignores case; "pending_gn" is kept while "APPROVED" is dropped.
            if (status != "PENDING" && status != "PENDING_GN") continue
            // Each field takes camelCase first, then the snake_case key. A missing priority
            // becomes "ROUTINE".
            result.add(
                GnReviewItem(
                    citizenId = citizenId,
                    fullName = extractStr(obj, "fullName")
                        .ifBlank { extractStr(obj, "full_name") }
                        .ifBlank { extractStr(obj, "") },
                    residentialAddress = extractStr(obj, "residentialAddress")
                        .ifBlank { extractStr(obj, "permanent_address") },
                    nicNumberMasked = extractStr(obj, "nicNumberMasked")
                        .ifBlank { extractStr(obj, "nic_number_masked") },
                    gnDivisionCode = extractStr(obj, "gnDivisionCode")
                        .ifBlank { extractStr(obj, "home_gn_pcode") }
                        .ifBlank { extractStr(obj, "gn_pcode") },
                    priorityCode = extractStr(obj, "priorityCode")
                        .ifBlank { extractStr(obj, "priority_code") }
                        .ifBlank { "ROUTINE" },
                    submittedAtIso = extractStr(obj, "submittedAtIso")
                        .ifBlank { extractStr(obj, "submitted_at") },
                    status = "PENDING",
                ),
            )
        }
        return result
    }

    /**
     * Walks the text once, counting brace depth while tracking string literals and escapes, so
     * braces inside quoted values are ignored. Each object that closes back to depth 0 is returned
     * whole. Example: {"a":"}"},{"b":{"c":1}} gives two strings, with the nested object kept
     * inside the second.
     */
    private fun extractTopLevelObjects(s: String): List<String> {
        val objs = mutableListOf<String>()
        var depth = 0
        var start = -1
        var inStr = false
        var esc = false
        for (i in s.indices) {
            val c = s[i]
            if (inStr) {
                // A backslash inside a string marks the next character as escaped, so \" does not
                // end the string.
                if (esc) esc = false
                else if (c == '\\') esc = true
                else if (c == '"') inStr = false
                continue
            }
            when (c) {
                '"' -> inStr = true
                '{' -> {
                    // Only an outermost '{' records a start, so nested objects stay part of their
                    // parent's substring.
                    if (depth == 0) start = i
                    depth++
                }
                '}' -> {
                    depth--
                    if (depth == 0 && start >= 0) {
                        // Resetting start stops a later stray '}' from emitting a second substring
                        // from the old start.
                        objs.add(s.substring(start, i + 1))
                        start = -1
                    }
                }
            }
        }
        return objs
    }

    /**
     * Returns group 1 of the first match with \" and \\ unescaped, or an empty string when nothing
     * matches. Only the first occurrence is read, which can come from a nested object.
     */
    private fun extractStr(json: String, key: String): String {
        val regex = Regex("\"" + key + "")
        return regex.find(json)?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\") ?: ""
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. Example: a"b\c becomes a\"b\\c.
     */
    private fun escapeJsonSubmission(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "")
            .replace("\r", "")
}
