/*
 * Sends incident reports, SOS messages and aid requests through a cascade. When the tier rules
 * allow, it first tries an HTTP submission to the swarm inside a retry window. If that is skipped
 * or fails, it sends an SMS burst of EMNet P9 frames to relay numbers or opens an SMS composer. As
 * a last step it returns a queued PIGEON result. Companion builders turn drafts and requests into
 * P9Message values and encode them as bursts with parity, using SwarmNodeRouter's device id and
 * counter. Report submissions record each outcome in the report repository and the
 * IncidentReportManager outbox, and flushPendingReports later resends those queued items over
 * HTTP.
 */
package lk.gov.dmc.sldms.mobile.core

import android.content.Context
import java.util.Locale
import java.util.UUID
import lk.gov.dmc.sldms.mobile.AidRequest
import lk.gov.dmc.sldms.mobile.AndroidSmsTransport
import lk.gov.dmc.sldms.mobile.AuthHttpTransport
import lk.gov.dmc.sldms.mobile.AuthManager
import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.ComposerFallback
import lk.gov.dmc.sldms.mobile.DefaultAuthHttpTransport
import lk.gov.dmc.sldms.mobile.DefaultComposerFallback
import lk.gov.dmc.sldms.mobile.EmergencyDispatchManager
import lk.gov.dmc.sldms.mobile.EmnetFrameCodec
import lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator
import lk.gov.dmc.sldms.mobile.IncidentReport
import lk.gov.dmc.sldms.mobile.IncidentReportManager
import lk.gov.dmc.sldms.mobile.JsonUtils
import lk.gov.dmc.sldms.mobile.P9Message
import lk.gov.dmc.sldms.mobile.PigeonRelayManager
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.RelayNumbersManager
import lk.gov.dmc.sldms.mobile.SmsTransport
import lk.gov.dmc.sldms.mobile.SwarmNodeRouter
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.data.ReportRepository

/**
 * Every dependency is optional. With no context, no default Android SMS transport or composer is
 * built, and relay, outbox and identity lookups receive null. isOnlineOverride is a public mutable
 * field that is read again on every tier check and every flush.
 */
class TransportCascade(
    private val context: Context? = null,
    private val httpTransport: AuthHttpTransport = DefaultAuthHttpTransport,
    private val smsTransport: SmsTransport? = null,
    private val reportRepo: ReportRepository? = null,
    var isOnlineOverride: Boolean? = null,
    private val composerFallback: ComposerFallback? = null,
) : ITransportCascade {

    /**
     * The builders sit in the companion so frames can be made without a cascade instance.
     * submitReportDraft and submitAidRequest call them with the instance's context.
     */
    companion object {
        /** Per-attempt HTTP timeout on the data route. */
        const val PER_ATTEMPT_HTTP_TIMEOUT_MS = 10_000
        /**
         * This is the total time SwarmNodeRouter.submitToSwarmWithRetryWindow may spend on the
         * data route before the cascade falls back to SMS. It is 60,000 ms, or 60 s, and all three
         * submit paths use it.
         */
        const val DATA_RETRY_WINDOW_MS = 60_000L

        /**
         * Builds the progress text for the retry window. For example, attempt 3 with elapsedMs
         * 12,500 and the default window gives "Attempt #3 · 12s / 60s", because integer division
         * drops the part-second.
         */
        fun formatRetryProgressStatus(attempt: Int, elapsedMs: Long, windowMs: Long = DATA_RETRY_WINDOW_MS): String {
            // A negative elapsed time is shown as 0 s.
            val elapsedSec = (elapsedMs / 1000L).coerceAtLeast(0L)
            // A window shorter than 1,000 ms is shown as 1 s, so the denominator never shows 0.
            val windowSec = (windowMs / 1000L).coerceAtLeast(1L)
            return "🌐 Trying Hx Swarm data connection (Attempt #$attempt · ${elapsedSec}s / ${windowSec}s before EMNet SMS)..."
        }

        /**
         * Prepares free text for a frame field: every '|' becomes '/', newlines become spaces, and
         * carriage returns are removed. The text is then trimmed and cut to maxLen characters. For
         * example, " a|b\r\nc " becomes "a/b c".
         */
        private fun cleanToken(raw: String, maxLen: Int): String {
            return raw
                .replace("|", "/")
                .replace("\n", " ")
                .replace("\r", "")
                .trim()
                .take(maxLen)
        }

        /**
         * Offline EMNet P9 burst frames with parity for an incident report.
         * Uses persistent SwarmNodeRouter device identity and counters.
         */
        fun buildIncidentSmsFrames(
            draft: IncidentReportDraft,
            roundedLat: Double,
            roundedLon: Double,
            context: Context? = null,
        ): List<String> {
            // Returns the situation code and its numeric wire code as a pair. A blank situation
            // code falls back to the category text.
            val (resolvedCode, resolvedWire) = EmnetFrameCodec.resolveSituationWireCode(
                draft.category,
                draft.situationCode.ifBlank { draft.category },
            )
            // Severity is upper-cased with Locale.ROOT, so any letter case matches. MEDIUM gives
            // 2, HIGH and CRITICAL give 1, and every other value, including LOW or an empty
            // string, gives 3.
            val urgMod = when (draft.severity.uppercase(Locale.ROOT)) {
                "MEDIUM" -> 2
                "HIGH" -> 1
                "CRITICAL" -> 1
                else -> 3
            }
            // The GN pcode is capped at 16 characters so the place field stays short.
            val cleanGn = cleanToken(draft.gnPcode, 16)
            val placeStr = if (cleanGn.isNotBlank()) "$cleanGn@$roundedLat,$roundedLon" else "$roundedLat,$roundedLon"
            // The "M1" key wins over "access" when both are present.
            val rawAccessMod = draft.modifiers["M1"] ?: draft.modifiers["access"]
            // Numeric access modifier, else the index of the matching codebook title.
            val accessModVal = rawAccessMod?.toIntOrNull()
                ?: (
                    CodebookHierarchy.MODIFIERS.firstOrNull {
                        // The modifier definition is found by code or name, whichever matches
                        // first in CodebookHierarchy.MODIFIERS.
                        it.code == "M1" || it.name == "access"
                    }?.values?.firstOrNull {
                        // Titles are compared without regard to case. A null rawAccessMod matches
                        // no title, so it ends at index 0. For example, "2" gives 2, a matching
                        // title gives its index, and unknown text gives 0.
                        it.titleEn.equals(rawAccessMod, ignoreCase = true)
                    }?.index ?: 0
                    )
            // An explicit C02 or "trapped" count wins. Otherwise situations starting with PD-01 or
            // PD-02, or exactly PD-06, take peopleAffected with a minimum of 1, and all others
            // take 0. The value travels in the trappedCnt field.
            val trappedCount = draft.impactCounts["C02"] ?: draft.impactCounts["trapped"]
                ?: if (resolvedCode.startsWith("PD-01") || resolvedCode.startsWith("PD-02") || resolvedCode == "PD-06") {
                    // A trapped-type situation reports at least 1 trapped person, even when
                    // peopleAffected is 0.
                    draft.peopleAffected.coerceAtLeast(1)
                } else {
                    0
                }
            // msgType 1 is used for incidents, and sendSos uses it too. The access value is
            // clamped to 0..3, and the affected count is C01 or else peopleAffected, with a
            // minimum of 1. Each call to this builder calls nextClientCounter once.
            val msg = P9Message(
                msgType = 1,
                wireCode = resolvedWire,
                code = resolvedCode,
                placeId = placeStr,
                accessMod = accessModVal.coerceIn(0, 3),
                urgencyMod = urgMod,
                affectedCnt = (draft.impactCounts["C01"] ?: draft.peopleAffected).coerceAtLeast(1),
                trappedCnt = trappedCount.coerceAtLeast(0),
                note = cleanToken(draft.description, 40),
                deviceId = SwarmNodeRouter.getClientDeviceId(context),
                counter = SwarmNodeRouter.nextClientCounter(context),
            )
            // Callers call first() on this list, which throws NoSuchElementException if the codec
            // returns an empty burst.
            return EmnetFrameCodec.encodeBurstWithParity(msg)
        }

        /**
         * Uses the default null context, so the device id and counter lookups receive null.
         */
        fun buildIncidentSmsFrame(draft: IncidentReportDraft, roundedLat: Double, roundedLon: Double): String =
            buildIncidentSmsFrames(draft, roundedLat, roundedLon).first()

        /**
         * Relief / aid request burst frames; the need code is resolved to its codebook index.
         */
        fun buildAidSmsFrames(
            request: AidRequest,
            roundedLat: Double,
            roundedLon: Double,
            context: Context? = null,
        ): List<String> {
            // Here CRITICAL and IMMEDIATE give 1; URGENT, HIGH and TODAY give 2; anything else
            // gives 3. Note that HIGH maps to 2 here, while the incident builder maps it to 1.
            val urgMod = when (request.urgency.uppercase(Locale.ROOT)) {
                "CRITICAL" -> 1
                "IMMEDIATE" -> 1
                "URGENT" -> 2
                "HIGH" -> 2
                "TODAY" -> 2
                else -> 3
            }
            // When the pcode is blank, the GN division text is used instead, under the same
            // 16-character cap.
            val gnRef = cleanToken(request.gnPcode.ifBlank { request.gnDivision }, 16)
            val placeStr = if (gnRef.isNotBlank()) "$gnRef@$roundedLat,$roundedLon" else "$roundedLat,$roundedLon"
            // The need index is resolved from needCode, or from aidType when needCode is blank.
            val needIdx = EmnetFrameCodec.resolveNeedIndex(request.needCode.ifBlank { request.aidType })
            // msgType 3 also carries the coordinates as integers scaled by 100,000. For example,
            // 6.927 becomes 692700 and 79.861 becomes 7986100. When notes are blank, the note
            // becomes "incidentId:aidType".
            val msg = P9Message(
                msgType = 3,
                placeId = placeStr,
                urgencyMod = urgMod,
                beneficiaryCnt = request.beneficiaryCount.coerceAtLeast(1),
                latE5 = Math.round(roundedLat * 100_000.0).toInt(),
                lonE5 = Math.round(roundedLon * 100_000.0).toInt(),
                needIndex = needIdx,
                note = cleanToken(request.notes.ifBlank { "${request.verifiedIncidentId}:${request.aidType}" }, 40),
                deviceId = SwarmNodeRouter.getClientDeviceId(context),
                counter = SwarmNodeRouter.nextClientCounter(context),
            )
            return EmnetFrameCodec.encodeBurstWithParity(msg)
        }

        /**
         * Like buildIncidentSmsFrame, this passes no context to the identity lookups.
         */
        fun buildAidSmsFrame(request: AidRequest, roundedLat: Double, roundedLon: Double): String =
            buildAidSmsFrames(request, roundedLat, roundedLon).first()
    }

    /** Quotes, backslashes and control characters are escaped for a JSON string literal. */
    private fun esc(s: String) = JsonUtils.escapeJson(s)

    /**
     * Resolves relay destinations: trusted relay numbers first,
     * then relay numbers cached in PublicContextManager.
     */
    fun resolveRelayDestinations(): List<String> {
        // Blank entries are dropped. If any relay numbers remain from RelayNumbersManager, they
        // replace the cached list completely; the two lists are never merged.
        val trusted = RelayNumbersManager.getTrustedRelayNumbers(context).filter { it.isNotBlank() }
        if (trusted.isNotEmpty()) return trusted
        // The cached list is used only when RelayNumbersManager yields none. It is empty when
        // PublicContextManager has no current context.
        return PublicContextManager.currentContext?.relayNumbers?.filter { it.isNotBlank() }.orEmpty()
    }

    /**
     * Outcome of an SMS burst attempt.
     * @param usesAsyncRadioBroadcast true when the default Android SMS transport sent the burst
     */
    private data class SmsDispatchAttempt(
        val sent: Boolean,
        val destination: String,
        val viaComposer: Boolean,
        val usesAsyncRadioBroadcast: Boolean,
        val shardsSent: Int = 0,
    )

    /**
     * Sends every frame of the burst to each relay in turn when SMS permission allows;
     * otherwise opens the SMS composer pre-filled with the first frame.
     */
    private fun trySendOrComposeSmsBurst(
        frames: List<String>,
        recordId: String,
    ): SmsDispatchAttempt {
        /**
         * Destinations are resolved again on every call, so changes to the relay numbers take
         * effect on the next send.
         */
        val destinations = resolveRelayDestinations()
        /**
         * With no relay number, or with the pigeon tier forced, there is no SMS route and no
         * composer either, so the caller falls through to the queued path.
         */
        if (destinations.isEmpty() || SwarmNodeRouter.transportTier == SwarmNodeRouter.TransportTier.FORCE_PIGEON_MODE) {
            // A result with sent false makes each caller return its PIGEON result.
            return SmsDispatchAttempt(false, "", false, false, 0)
        }
        val primaryRelay = destinations.first()
        /**
         * With an empty frame list nothing is sent and the composer is not opened, but the primary
         * relay is still reported.
         */
        val primaryFrame = frames.firstOrNull()
            ?: return SmsDispatchAttempt(false, primaryRelay, false, false, 0)
        val ctx = context
        /**
         * This is true only when no transport was injected and a context exists. Callers turn it
         * into awaitingCarrierConfirm and a SENDING_SMS outbox status, instead of marking the
         * report delivered.
         */
        val usesDefaultAndroidSms = smsTransport == null && ctx != null
        /**
         * An injected smsTransport takes priority over building an AndroidSmsTransport from the
         * context.
         */
        val transport = smsTransport ?: ctx?.let { AndroidSmsTransport(it) }

        /**
         * Without permission, the burst loop is skipped entirely and control goes straight to the
         * composer.
         */
        if (transport != null && transport.isPermissionGranted()) {
            // Relays are tried in the order resolveRelayDestinations returned them.
            for (dest in destinations) {
                var shardsSent = 0
                // Each relay gets the whole burst before the next relay is tried. The first relay
                // that accepts every frame ends the loop; after a partial burst the next relay
                // gets the whole burst again.
                for ((idx, frame) in frames.withIndex()) {
                    // Each frame gets its own record id. For recordId "R9" with three frames, the
                    // ids are "R9", "R9-p1" and "R9-p2".
                    val rid = if (idx == 0) recordId else "$recordId-p$idx"
                    // A failed frame is counted as missing, but the remaining frames are still
                    // sent to the same relay.
                    val ok = transport.sendSms(dest, frame, rid)
                    if (ok) shardsSent++
                }
                // Only a complete burst counts as sent. For example, 2 of 3 frames accepted moves
                // on to the next relay.
                if (shardsSent == frames.size) {
                    return SmsDispatchAttempt(true, dest, false, usesDefaultAndroidSms, shardsSent)
                }
            }
        }

        /**
         * Reached when there is no transport, SMS permission is missing, or no relay accepted
         * every frame. The composer gets only the primary relay and the first frame.
         */
        val composer = composerFallback ?: ctx?.let { DefaultComposerFallback(it) }
        if (composer != null) {
            // An exception from launchComposer is treated the same as the composer failing to
            // open.
            val opened = runCatching { composer.launchComposer(primaryRelay, primaryFrame) }.getOrDefault(false)
            if (opened) {
                // This counts as sent with one shard, because only the first frame is pre-filled.
                // The user still has to tap send, and usesAsyncRadioBroadcast is false.
                return SmsDispatchAttempt(true, primaryRelay, true, false, 1)
            }
        }

        /**
         * Reached when neither a full burst nor a composer succeeded. The caller falls back to its
         * queued result.
         */
        return SmsDispatchAttempt(false, primaryRelay, false, false, 0)
    }

    /**
     * Wraps the raw payload as the description of a HIGH-severity "REPORT" draft with fixed
     * coordinates. The draft then takes the full report path, including the bounds check and the
     * repository and outbox writes.
     */
    override fun sendReport(payload: String): TransmissionResult {
        val draft = IncidentReportDraft(
            category = "REPORT",
            severity = "HIGH",
            description = payload,
            latitude = 6.927,
            longitude = 79.861,
        )
        return submitReportDraft(draft)
    }

    /**
     * Whether the tier-1 HTTP route should be tried: forced transport tiers decide first,
     * then the local online override, then the device's connectivity.
     */
    private fun shouldAttemptTier1Http(): Boolean {
        // Traced cases: FORCE_DIRECT_SMS_RELAY gives false. FORCE_DATA_HX_SWARM gives true even
        // when isOnlineOverride is false. With no forced tier and override true, the result is
        // true. With override null, device connectivity decides. With override null, no context
        // and a null global override, the check "null != false" gives true.
        val tier = SwarmNodeRouter.transportTier
        if (tier == SwarmNodeRouter.TransportTier.FORCE_DIRECT_SMS_RELAY ||
            tier == SwarmNodeRouter.TransportTier.FORCE_PIGEON_MODE
        ) {
            // Both forced offline tiers skip HTTP before any override is consulted.
            return false
        }
        // This returns before isOnlineOverride is read, so a local false cannot block the forced
        // data tier.
        if (tier == SwarmNodeRouter.TransportTier.FORCE_DATA_HX_SWARM) return true
        // After the tier check, true forces HTTP and false blocks it. Null defers to the check
        // below, where an unknown (null) global state without a context counts as online.
        if (isOnlineOverride == false) return false
        // When no individual override set, defer to the device's connectivity (the global
        // override wins there), or to the global override alone without a context.
        return isOnlineOverride != null ||
            (context?.let { EmergencyDispatchManager.isNetworkConnected(it) } ?: EmergencyDispatchManager.networkConnectedOverride) != false
    }

    /**
     * Sends without progress callbacks.
     */
    override fun sendSos(payload: String): TransmissionResult =
        sendSos(payload, onProgress = null)

    /**
     * Unlike reports, SOS results are not written to the repository or outbox. The encoded frame
     * comes back in the result so the caller can keep it.
     */
    override fun sendSos(payload: String, onProgress: ((Int, Long, Long) -> Unit)?): TransmissionResult {
        // The start time is taken from SwarmNodeRouter.clockMs, so every elapsed value uses the
        // router's clock.
        val start = SwarmNodeRouter.clockMs()
        // SOS falls back to actor "citizen", while report submission falls back to "guest".
        val actor = AuthManager.currentSession?.userId ?: "citizen"
        if (shouldAttemptTier1Http()) {
            val swarm = SwarmNodeRouter.submitToSwarmWithRetryWindow(
                submissionType = "sos",
                payloadJson = payload,
                actorId = actor,
                transport = httpTransport,
                windowMs = DATA_RETRY_WINDOW_MS,
                onProgress = onProgress,
            )
            // A failed data attempt returns no error. The method quietly moves on to the SMS
            // route.
            if (swarm.success) {
                return TransmissionResult(
                    true,
                    CascadeChannel.DATA,
                    swarm.refOrError,
                    "Sent",
                    null,
                    (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                )
            }
        }

        // The coordinates are read from the payload text with a regex, not a JSON parser. Only the
        // first "lat" key followed by digits, dots and an optional minus sign matches. A key such
        // as "latitude", or a number in exponent form, does not match.
        val latMatch = Regex("\"lat\"\\s*:\\s*(-?[0-9.]+)").find(payload)?.groupValues?.get(1)?.toDoubleOrNull()
        val lonMatch = Regex("\"lon\"\\s*:\\s*(-?[0-9.]+)").find(payload)?.groupValues?.get(1)?.toDoubleOrNull()
        // Uses Locale.US so the decimal separator is always a dot. For example, 6.92712 and
        // 79.8612 give "6.9271,79.8612". If either coordinate is missing, the place is the literal
        // "SOS".
        val placeStr = if (latMatch != null && lonMatch != null) {
            "${String.format(Locale.US, "%.4f", latMatch)},${String.format(Locale.US, "%.4f", lonMatch)}"
        } else {
            "SOS"
        }
        // Every SOS uses the same PD-06 code with wire code 6, top urgency, and one affected and
        // one trapped person. The note is the first 36 characters of the raw payload text after
        // cleanToken.
        val msg = P9Message(
            msgType = 1,
            wireCode = 6,
            code = "PD-06",
            placeId = placeStr,
            urgencyMod = 1,
            affectedCnt = 1,
            trappedCnt = 1,
            note = cleanToken(payload, 36),
            deviceId = SwarmNodeRouter.getClientDeviceId(context),
            counter = SwarmNodeRouter.nextClientCounter(context),
        )
        val frames = EmnetFrameCodec.encodeBurstWithParity(msg)
        // The first frame stands for the whole burst in the returned result.
        val frame = frames.first()
        // A new random UUID per call gives each SOS its own record id.
        val rid = UUID.randomUUID().toString()
        val sms = trySendOrComposeSmsBurst(frames, rid)
        // An opened composer also counts as sent here, so the result reports SMS_RELAY.
        return if (sms.sent) {
            TransmissionResult(
                true,
                CascadeChannel.SMS_RELAY,
                "SMS-SOS",
                "Sent by SMS",
                null,
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                frame,
                sms.usesAsyncRadioBroadcast,
                sms.destination,
            )
        } else {
            // A queued SOS still returns success true, with the PIGEON channel and the "QUEUE-SOS"
            // reference.
            TransmissionResult(
                true,
                CascadeChannel.PIGEON,
                "QUEUE-SOS",
                "Queued - will send when connected",
                null,
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                frame,
            )
        }
    }

    /**
     * Submits without progress callbacks.
     */
    override fun submitReportDraft(draft: IncidentReportDraft): TransmissionResult =
        submitReportDraft(draft, onProgress = null)

    /**
     * Runs validation, then HTTP with photo uploads, then an SMS burst, then a queue. Each route
     * writes a draft copy to the repository and, except after a media-free HTTP success, an
     * IncidentReport to the outbox.
     */
    override fun submitReportDraft(draft: IncidentReportDraft, onProgress: ((Int, Long, Long) -> Unit)?): TransmissionResult {
        val start = SwarmNodeRouter.clockMs()
        val rawLat = draft.latitude
        val rawLon = draft.longitude

        // A missing coordinate fails before any network or SMS activity. The failure is still
        // labelled with the DATA channel.
        if (rawLat == null || rawLon == null) {
            return TransmissionResult(
                false,
                CascadeChannel.DATA,
                null,
                "Failed",
                "Valid location coordinates required before submission.",
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
            )
        }

        // Out-of-bounds coordinates are rejected before rounding, and nothing is stored.
        if (!LocationCoordinateUtils.isValidSriLankaBounds(rawLat, rawLon)) {
            return TransmissionResult(
                false,
                CascadeChannel.DATA,
                null,
                "Failed",
                "Coordinates outside Sri Lanka bounds.",
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
            )
        }

        // Three-decimal coordinates are used in the JSON, the frames and the outbox. The raw
        // values are never sent.
        val roundedLat = LocationCoordinateUtils.roundToDecimals(rawLat, 3)
        val roundedLon = LocationCoordinateUtils.roundToDecimals(rawLon, 3)
        // The actor is resolved once, so every HTTP call in this method uses the same id.
        val actor = AuthManager.currentSession?.userId ?: "guest"

        // Decided once and reused, so the media_sync_status written into the body matches whether
        // HTTP is really attempted below.
        val attemptHttp = shouldAttemptTier1Http()
        // Only photos are uploaded separately. Voice travels inline in the body.
        val multiPhoto = draft.allPhotoAttachments()
        // Any photo, voice data or media reference counts as media, which sets the media statuses
        // below.
        val hasMedia = multiPhoto.isNotEmpty() || !draft.voiceBase64.isNullOrBlank() ||
            !draft.photoRef.isNullOrBlank() || !draft.voiceRef.isNullOrBlank()
        // A blank situation code falls back to the raw category text without normalization.
        val catCode = CodebookHierarchy.toCategoryCode(draft.category)
        val sitCode = if (draft.situationCode.isNotBlank()) {
            CodebookHierarchy.normalizeSituationCode(draft.situationCode, catCode)
        } else draft.category
        // The JSON is built by hand. String values go through esc and numbers are appended raw.
        // Each optional section starts with its own comma, because attachment_count is written
        // without a trailing one.
        val payloadJson = buildString {
            append("{\"report_id\":\"").append(esc(draft.reportId)).append("\",")
            append("\"category\":\"").append(esc(draft.category)).append("\",")
            append("\"category_code\":\"").append(esc(catCode)).append("\",")
            append("\"hazard\":\"").append(esc(draft.category)).append("\",")
            append("\"incident_type\":\"").append(esc(sitCode)).append("\",")
            append("\"severity\":\"").append(esc(draft.severity)).append("\",")
            append("\"description\":\"").append(esc(draft.description)).append("\",")
            // The coordinates are appended with Double.toString, for example 6.927.
            append("\"latitude\":").append(roundedLat).append(",")
            append("\"longitude\":").append(roundedLon).append(",")
            append("\"gn_pcode\":\"").append(esc(draft.gnPcode)).append("\",")
            append("\"gn_name\":\"").append(esc(draft.gnName)).append("\",")
            append("\"people_affected\":").append(draft.peopleAffected).append(",")
            append("\"attachment_count\":").append(multiPhoto.size)
            if (draft.modifiers.isNotEmpty()) {
                append(",\"modifiers\":{")
                // Modifier values are always written as JSON strings, while impact counts below
                // are written as bare numbers.
                append(draft.modifiers.entries.joinToString(",") { "\"${esc(it.key)}\":\"${esc(it.value)}\"" })
                append("}")
            }
            if (draft.impactCounts.isNotEmpty()) {
                append(",\"impact_counts\":{")
                append(draft.impactCounts.entries.joinToString(",") { "\"${esc(it.key)}\":${it.value}" })
                append("}")
            }
            // Voice data is embedded in the body. Photos are left out and uploaded after the
            // submission succeeds.
            draft.voiceBase64?.takeIf { it.isNotBlank() }?.let {
                append(",\"voice_base64\":\"").append(esc(it)).append("\"")
            }
            draft.photoRef?.takeIf { it.isNotBlank() }?.let {
                append(",\"media_photo_ref\":\"").append(esc(it)).append("\"")
            }
            draft.voiceRef?.takeIf { it.isNotBlank() }?.let {
                append(",\"media_voice_ref\":\"").append(esc(it)).append("\"")
            }
            // Example: a draft with only voice, sent when HTTP is planned, gets SYNCED. A draft
            // with any photo, or with no HTTP attempt, gets PENDING_ATTACHMENTS. Drafts without
            // media omit the field.
            if (hasMedia) {
                // Photo attachments upload after the submission body, so they start as PENDING_ATTACHMENTS.
                val mediaSync = if (attemptHttp && multiPhoto.isEmpty()) "SYNCED" else "PENDING_ATTACHMENTS"
                append(",\"media_sync_status\":\"").append(mediaSync).append("\"")
            }
            // The timestamp is written last and closes the object.
            append(",\"timestamp\":").append(draft.timestampUnix).append("}")
        }

        if (attemptHttp) {
            // onProgress receives the updates from the retry window.
            val swarm = SwarmNodeRouter.submitToSwarmWithRetryWindow(
                submissionType = "incident_report",
                payloadJson = payloadJson,
                actorId = actor,
                transport = httpTransport,
                windowMs = DATA_RETRY_WINDOW_MS,
                onProgress = onProgress,
            )
            // A failed window, including a fatal rejection, falls through to SMS. Only aid
            // requests check fatalRejection.
            if (swarm.success) {
                // On success, refOrError holds the server reference, and the photo uploads are
                // attached to it.
                val serverRef = swarm.refOrError
                var uploadedCount = 0
                // Photos are uploaded one at a time with 1-based positions. For example, three
                // photos are sent as 1/3, 2/3 and 3/3.
                for ((idx, b64) in multiPhoto.withIndex()) {
                    val attResult = SwarmNodeRouter.uploadSubmissionAttachmentSequential(
                        submissionId = serverRef,
                        seqIndex = idx + 1,
                        totalCount = multiPhoto.size,
                        photoBase64 = b64,
                        reportId = draft.reportId,
                        transport = httpTransport,
                    )
                    // The loop stops at the first failure, so uploadedCount counts only the
                    // leading successes. For example, if photo 2 fails, uploadedCount is 1 and
                    // photo 3 is never tried.
                    if (attResult.first) uploadedCount++ else break
                }
                // NONE means no media. SYNCED means every photo was uploaded; a voice-only draft
                // also reaches SYNCED because 0 >= 0. Otherwise the status is
                // QUEUED_FOR_DATA_SYNC.
                val finalMediaStatus = when {
                    !hasMedia -> "NONE"
                    uploadedCount >= multiPhoto.size -> "SYNCED"
                    else -> "QUEUED_FOR_DATA_SYNC"
                }
                // The draft copy is marked delivered even when some photos are still pending.
                val synced = draft.copy(
                    isDelivered = true,
                    transportChannel = CascadeChannel.DATA.name,
                    deliveryStatusText = "Sent",
                    serverRef = serverRef,
                    mediaSyncStatus = finalMediaStatus,
                    attachmentsUploadedCount = uploadedCount,
                    attachmentsTotalCount = multiPhoto.size,
                )
                // With no repository, the delivered copy is not stored anywhere.
                reportRepo?.addReport(synced)
                // Only drafts with media get an outbox entry on the data route. The entry keeps
                // all photo data alongside the uploaded count and media status.
                if (hasMedia) {
                    // The urgency check is case-sensitive, so "high" maps to "today" here, while
                    // the frame builder treats it as top urgency.
                    val report = IncidentReport(
                        id = draft.reportId,
                        categoryCode = draft.category,
                        situationCode = draft.situationCode.ifBlank { draft.category },
                        urgency = if (draft.severity == "CRITICAL" || draft.severity == "HIGH") "immediate" else "today",
                        peopleAffected = draft.peopleAffected,
                        latitude = roundedLat,
                        longitude = roundedLon,
                        note = draft.description,
                        status = "SENT_ONLINE",
                        serverRef = serverRef,
                        mediaPhotoRef = draft.photoRef.orEmpty(),
                        mediaVoiceRef = draft.voiceRef.orEmpty(),
                        mediaPhotoBase64 = multiPhoto.firstOrNull() ?: draft.photoBase64.orEmpty(),
                        mediaPhotosBase64 = multiPhoto,
                        mediaVoiceBase64 = draft.voiceBase64.orEmpty(),
                        uploadedPhotoCount = uploadedCount,
                        mediaSyncStatus = finalMediaStatus,
                    )
                    // The context may be null here. It is passed through to IncidentReportManager
                    // unchanged.
                    IncidentReportManager.saveToOutbox(context, report)
                }
                // The server reference is returned, not the local report id.
                return TransmissionResult(
                    true,
                    CascadeChannel.DATA,
                    serverRef,
                    "Sent",
                    null,
                    (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                )
            }
        }

        // Reached when HTTP was skipped or failed. Passing the context makes the device id and
        // counter come from stored identity.
        val frames = buildIncidentSmsFrames(draft, roundedLat, roundedLon, context)
        val frame = frames.first()
        // The report id is used as the base record id for the shard ids.
        val sms = trySendOrComposeSmsBurst(frames, draft.reportId)
        if (sms.sent) {
            val statusText = when {
                sms.viaComposer -> "SMS App Opened — Tap Send"
                else -> "Sent by SMS"
            }
            // The copy counts as delivered only when an injected transport sent the full burst.
            // The default Android transport and the composer both leave it undelivered. serverRef
            // is set to the local report id, because there is no server reference yet.
            val pendingDraft = draft.copy(
                isDelivered = !sms.usesAsyncRadioBroadcast && !sms.viaComposer,
                transportChannel = CascadeChannel.SMS_RELAY.name,
                deliveryStatusText = statusText,
                smsFrame = frame,
                serverRef = draft.reportId,
                mediaSyncStatus = if (hasMedia) "QUEUED_FOR_DATA_SYNC" else "NONE",
                attachmentsUploadedCount = 0,
                attachmentsTotalCount = multiPhoto.size,
            )
            reportRepo?.addReport(pendingDraft)
            // The default Android transport stores SENDING_SMS with the relay number. Other cases,
            // including an opened composer, store SENT_SMS. flushPendingReports does not resend
            // either status.
            val smsReport = IncidentReport(
                id = draft.reportId,
                categoryCode = draft.category,
                situationCode = draft.situationCode.ifBlank { draft.category },
                urgency = if (draft.severity == "CRITICAL" || draft.severity == "HIGH") "immediate" else "today",
                peopleAffected = draft.peopleAffected,
                latitude = roundedLat,
                longitude = roundedLon,
                note = draft.description,
                status = if (sms.usesAsyncRadioBroadcast) {
                    "SENDING_SMS(${sms.destination})"
                } else {
                    "SENT_SMS"
                },
                targetRelay = sms.destination,
                mediaPhotoRef = draft.photoRef.orEmpty(),
                mediaVoiceRef = draft.voiceRef.orEmpty(),
                mediaPhotoBase64 = multiPhoto.firstOrNull() ?: draft.photoBase64.orEmpty(),
                mediaPhotosBase64 = multiPhoto,
                mediaVoiceBase64 = draft.voiceBase64.orEmpty(),
                uploadedPhotoCount = 0,
                mediaSyncStatus = if (hasMedia) "QUEUED_FOR_DATA_SYNC" else "NONE",
            )
            IncidentReportManager.saveToOutbox(context, smsReport)
            // The local report id is returned as the reference. awaitingCarrierConfirm tells the
            // caller the radio send is still unconfirmed.
            return TransmissionResult(
                true,
                CascadeChannel.SMS_RELAY,
                draft.reportId,
                if (sms.viaComposer) {
                    "SMS App Opened — Tap Send"
                } else {
                    "Sent by SMS"
                },
                null,
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                frame,
                awaitingCarrierConfirm = sms.usesAsyncRadioBroadcast,
                targetDestination = sms.destination,
            )
        }

        // This copy has no serverRef. The outbox entry below is saved with status QUEUED, which
        // flushPendingReports later resends.
        val pendingDraft = draft.copy(
            isDelivered = false,
            transportChannel = CascadeChannel.PIGEON.name,
            deliveryStatusText = "Queued - will send when connected",
            smsFrame = frame,
            mediaSyncStatus = if (hasMedia) "QUEUED_FOR_DATA_SYNC" else "NONE",
            attachmentsUploadedCount = 0,
            attachmentsTotalCount = multiPhoto.size,
        )
        reportRepo?.addReport(pendingDraft)
        // The outbox entry keeps all photo data with zero uploaded, so a later media sync can
        // upload them.
        val pigeonReport = IncidentReport(
            id = draft.reportId,
            categoryCode = draft.category,
            situationCode = draft.situationCode.ifBlank { draft.category },
            urgency = if (draft.severity == "CRITICAL" || draft.severity == "HIGH") "immediate" else "today",
            peopleAffected = draft.peopleAffected,
            latitude = roundedLat,
            longitude = roundedLon,
            note = draft.description,
            status = "QUEUED",
            mediaPhotoRef = draft.photoRef.orEmpty(),
            mediaVoiceRef = draft.voiceRef.orEmpty(),
            mediaPhotoBase64 = multiPhoto.firstOrNull() ?: draft.photoBase64.orEmpty(),
            mediaPhotosBase64 = multiPhoto,
            mediaVoiceBase64 = draft.voiceBase64.orEmpty(),
            uploadedPhotoCount = 0,
            mediaSyncStatus = if (hasMedia) "QUEUED_FOR_DATA_SYNC" else "NONE",
        )
        IncidentReportManager.saveToOutbox(context, pigeonReport)
        // A queued report still returns success true, together with the frame that was built.
        return TransmissionResult(
            true,
            CascadeChannel.PIGEON,
            draft.reportId,
            "Queued - will send when connected",
            null,
            (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
            frame,
        )
    }

    /**
     * Submits without progress callbacks.
     */
    override fun submitAidRequest(request: AidRequest): TransmissionResult =
        submitAidRequest(request, onProgress = null)

    /**
     * Aid requests never touch the repository or outbox. Their state is kept only in the mutable
     * request.status.
     */
    override fun submitAidRequest(request: AidRequest, onProgress: ((Int, Long, Long) -> Unit)?): TransmissionResult {
        val start = SwarmNodeRouter.clockMs()

        // Relief requests require a verified incident id.
        val verifiedIncId = request.verifiedIncidentId.trim()
        // The incident id is trimmed first, so an id made only of whitespace fails before the
        // coordinates are checked.
        if (verifiedIncId.isBlank()) {
            return TransmissionResult(
                false,
                CascadeChannel.DATA,
                null,
                "Failed",
                "VERIFIED_INCIDENT_REQUIRED: Relief requests are permitted only for verified incidents",
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
            )
        }
        // The same null-coordinate and bounds rules as for reports apply here.
        val rawLat = request.latitude
        val rawLon = request.longitude

        if (rawLat == null || rawLon == null) {
            return TransmissionResult(
                false,
                CascadeChannel.DATA,
                null,
                "Failed",
                "Valid location coordinates required before submission.",
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
            )
        }

        if (!LocationCoordinateUtils.isValidSriLankaBounds(rawLat, rawLon)) {
            return TransmissionResult(
                false,
                CascadeChannel.DATA,
                null,
                "Failed",
                "Coordinates outside Sri Lanka bounds.",
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
            )
        }

        // Three-decimal coordinates feed both the JSON body and the E5 integers in the frame.
        val roundedLat = LocationCoordinateUtils.roundToDecimals(rawLat, 3)
        val roundedLon = LocationCoordinateUtils.roundToDecimals(rawLon, 3)
        // The actor falls back to "citizen", as in sendSos.
        val actor = AuthManager.currentSession?.userId ?: "citizen"

        // An explicit need code is kept as is. Otherwise one is derived from aidType through
        // resolveNeed and needCode.
        val normalizedNeedCode = request.needCode.ifBlank {
            CodebookHierarchy.needCode(CodebookHierarchy.resolveNeed(request.needCode.ifBlank { request.aidType }))
        }

        // The body uses the trimmed incident id and the rounded coordinates. Every string value is
        // escaped.
        val payloadJson = "{" +
            "\"id\":\"${esc(request.id)}\"," +
            "\"verified_incident_id\":\"${esc(verifiedIncId)}\"," +
            "\"need_code\":\"${esc(normalizedNeedCode)}\"," +
            "\"aid_type\":\"${esc(request.aidType)}\"," +
            "\"beneficiary_count\":${request.beneficiaryCount}," +
            "\"urgency\":\"${esc(request.urgency)}\"," +
            "\"latitude\":$roundedLat," +
            "\"longitude\":$roundedLon," +
            "\"gn_division\":\"${esc(request.gnDivision)}\"," +
            "\"gn_pcode\":\"${esc(request.gnPcode)}\"," +
            "\"notes\":\"${esc(request.notes)}\"," +
            "\"timestamp\":${request.timestamp}" +
            "}"

        if (shouldAttemptTier1Http()) {
            val swarm = SwarmNodeRouter.submitToSwarmWithRetryWindow(
                submissionType = "aid_request",
                payloadJson = payloadJson,
                actorId = actor,
                transport = httpTransport,
                windowMs = DATA_RETRY_WINDOW_MS,
                onProgress = onProgress,
            )
            // Checked before success. A fatal rejection returns the server's message as the error
            // and does not fall back to SMS.
            if (swarm.fatalRejection) {
                return TransmissionResult(
                    false,
                    CascadeChannel.DATA,
                    null,
                    "Failed",
                    swarm.refOrError,
                    (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                )
            }
            if (swarm.success) {
                // This sets the caller's request object in place. Success over data and the queued
                // fallback both leave it at PENDING.
                request.status = "PENDING"
                return TransmissionResult(
                    true,
                    CascadeChannel.DATA,
                    swarm.refOrError,
                    "Sent",
                    null,
                    (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                )
            }
        }

        // Reached when HTTP was skipped or failed without a fatal rejection.
        val frames = buildAidSmsFrames(request, roundedLat, roundedLon, context)
        val frame = frames.first()
        val sms = trySendOrComposeSmsBurst(frames, request.id)
        return if (sms.sent) {
            // Any sent burst, including an opened composer, marks the request DISPATCHED_SMS.
            request.status = "DISPATCHED_SMS"
            TransmissionResult(
                true,
                CascadeChannel.SMS_RELAY,
                request.id,
                "Sent by SMS",
                null,
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                frame,
                awaitingCarrierConfirm = sms.usesAsyncRadioBroadcast,
                targetDestination = sms.destination,
            )
        } else {
            // The queued result gives the same PENDING status as a data success. The two cases
            // differ only in the returned channel.
            request.status = "PENDING"
            TransmissionResult(
                true,
                CascadeChannel.PIGEON,
                request.id,
                "Queued - will send when connected",
                null,
                (SwarmNodeRouter.clockMs() - start).coerceAtLeast(0L),
                frame,
            )
        }
    }

    // Flush pending reports through the DATA channel when online
    override fun flushPendingReports(): Int {
        // The override is captured once, so a change while the flush runs does not affect this
        // pass.
        val overrideVal = isOnlineOverride
        // Connectivity falls back in order: the local override, then the device check when a
        // context exists, then the global override, and finally true. Unlike
        // shouldAttemptTier1Http, forced transport tiers are not consulted here.
        val connected = overrideVal ?: context?.let { EmergencyDispatchManager.isNetworkConnected(it) } ?: (EmergencyDispatchManager.networkConnectedOverride ?: true)
        // When offline, nothing runs, including the carried-frame flush and the media sync.
        if (!connected) return 0

        // Counts successful submissions from both the repository pass and the outbox pass.
        var flushed = 0
        val actor = AuthManager.currentSession?.userId ?: "guest"

        // Pending drafts from the report repository first, then the local outbox.
        val pendingRepo = reportRepo?.pendingReports ?: emptyList()
        // Ids delivered in the repository pass are not submitted again in the outbox pass.
        val flushedRepoIds = mutableSetOf<String>()
        // Delivered ids with at least one photo upload that failed in this pass.
        val mediaPendingIds = mutableSetOf<String>()

        pendingRepo.forEach { draft ->
            val lat = draft.latitude
            val lon = draft.longitude
            // Drafts without coordinates are skipped and stay pending.
            if (lat == null || lon == null) return@forEach
            val rLat = LocationCoordinateUtils.roundToDecimals(lat, 3)
            val rLon = LocationCoordinateUtils.roundToDecimals(lon, 3)
            val mediaList = draft.allPhotoAttachments()
            // This body omits category_code, modifiers, impact counts and media references.
            // incident_type uses the raw situation code without normalization.
            val payload = buildString {
                append("{\"report_id\":\"").append(esc(draft.reportId)).append("\",")
                append("\"category\":\"").append(esc(draft.category)).append("\",")
                append("\"hazard\":\"").append(esc(draft.category)).append("\",")
                append("\"incident_type\":\"").append(esc(draft.situationCode.ifBlank { draft.category })).append("\",")
                append("\"severity\":\"").append(esc(draft.severity)).append("\",")
                append("\"description\":\"").append(esc(draft.description)).append("\",")
                append("\"latitude\":").append(rLat).append(",")
                append("\"longitude\":").append(rLon).append(",")
                append("\"gn_pcode\":\"").append(esc(draft.gnPcode)).append("\",")
                append("\"gn_name\":\"").append(esc(draft.gnName)).append("\",")
                append("\"people_affected\":").append(draft.peopleAffected).append(",")
                append("\"attachment_count\":").append(mediaList.size)
                draft.voiceBase64?.takeIf { it.isNotBlank() }?.let {
                    append(",\"voice_base64\":\"").append(esc(it)).append("\"")
                }
                append(",\"timestamp\":").append(draft.timestampUnix)
                append("}")
            }
            // Makes a single submission without the retry window, so one failure leaves the draft
            // pending until the next flush.
            val (success, refOrError) = SwarmNodeRouter.submitToSwarm("incident_report", payload, actor, httpTransport)
            if (success) {
                // Unlike submitReportDraft, uploads continue after a failed photo. Each failure
                // marks the draft's id in mediaPendingIds.
                mediaList.forEachIndexed { index, b64 ->
                    val attResult = SwarmNodeRouter.uploadSubmissionAttachmentSequential(
                        submissionId = refOrError,
                        seqIndex = index + 1,
                        totalCount = mediaList.size,
                        photoBase64 = b64,
                        reportId = draft.reportId,
                        transport = httpTransport,
                    )
                    if (!attResult.first) mediaPendingIds.add(draft.reportId)
                }
                // The draft is marked delivered even if some of its photos failed.
                reportRepo?.markDelivered(draft.reportId, CascadeChannel.DATA.name, refOrError)
                flushedRepoIds.add(draft.reportId)
                flushed++
            }
        }

        // The outbox is loaded after the repository pass, so its entries can be matched against
        // flushedRepoIds.
        val outbox = IncidentReportManager.loadOutbox(context)
        outbox.forEach { report ->
            if (report.id in flushedRepoIds) {
                // An entry whose id was just delivered is marked SENT_ONLINE without being
                // submitted again. Its serverRef is left as it was.
                report.status = "SENT_ONLINE"
                // QUEUED_FOR_DATA_SYNC becomes SYNCED only when no photo for that id failed during
                // this pass.
                if (report.mediaSyncStatus == "QUEUED_FOR_DATA_SYNC" && report.id !in mediaPendingIds) report.mediaSyncStatus = "SYNCED"
                IncidentReportManager.saveToOutbox(context, report)
                return@forEach
            }
            // Only QUEUED and FAILED_RETRY entries are resent. SMS statuses and SENT_ONLINE
            // entries are skipped.
            if (report.status != "QUEUED" && report.status != "FAILED_RETRY") return@forEach

            // The outbox body sends the note instead of a description, and includes only the photo
            // count, not the photos.
            val payload = buildString {
                append("{\"report_id\":\"").append(esc(report.id)).append("\",")
                append("\"category\":\"").append(esc(report.categoryCode)).append("\",")
                append("\"incident_type\":\"").append(esc(report.situationCode)).append("\",")
                append("\"urgency\":\"").append(esc(report.urgency)).append("\",")
                append("\"people_affected\":").append(report.peopleAffected).append(",")
                append("\"latitude\":").append(report.latitude).append(",")
                append("\"longitude\":").append(report.longitude).append(",")
                append("\"note\":\"").append(esc(report.note)).append("\",")
                append("\"attachment_count\":").append(report.allPhotoAttachments().size)
                append("}")
            }
            // The stored reporterId is preferred over the current session's actor.
            val (success, refOrError) = SwarmNodeRouter.submitToSwarm("incident_report", payload, report.reporterId ?: actor, httpTransport)
            if (success) {
                report.status = "SENT_ONLINE"
                report.serverRef = refOrError
                IncidentReportManager.saveToOutbox(context, report)
                // The matching repository draft, if there is one, is marked delivered with the
                // same reference.
                reportRepo?.markDelivered(report.id, CascadeChannel.DATA.name, refOrError)
                flushed++
            }
        }
        // Runs after both passes, whether or not anything was flushed.
        PigeonRelayManager.flushCarriedFrames(context)
        // The media count is discarded, so the return value counts only report submissions.
        syncPendingMedia()
        return flushed
    }

    /**
     * Delegates to IncidentReportManager with this instance's context and HTTP transport.
     */
    override fun syncPendingMedia(): Int {
        return IncidentReportManager.syncPendingMedia(context, httpTransport)
    }

    override fun submitMissionCheckin(
        missionId: String,
        statusCode: String,
        note: String,
        latitude: Double?,
        longitude: Double?,
        batteryPct: Int,
    ): TransmissionResult {
        // The base URL is resolved again on each call.
        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(context)
        val result = FieldWorkspaceCoordinator.dispatchMissionCheckin(
            missionId = missionId,
            statusCode = statusCode,
            note = note,
            latitude = latitude,
            longitude = longitude,
            batteryPct = batteryPct,
            baseUrl = baseUrl,
            transport = httpTransport,
            smsTransport = smsTransport,
            context = context,
        )
        // Any failure becomes a "Forbidden" result carrying the exception message, or a fixed text
        // when the message is null.
        return result.getOrElse {
            TransmissionResult(
                false,
                CascadeChannel.DATA,
                null,
                "Forbidden",
                it.message ?: "Mission check-in failed",
            )
        }
    }

    override fun submitGnDecision(
        citizenId: String,
        decision: String,
        notes: String,
        votersPage: String,
    ): TransmissionResult {
        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(context)
        val result = FieldWorkspaceCoordinator.submitGnDecision(
            citizenId = citizenId,
            decision = decision,
            notes = notes,
            votersPage = votersPage,
            baseUrl = baseUrl,
            transport = httpTransport,
            smsTransport = smsTransport,
            context = context,
        )
        // A successful Result can still carry resp.success false. The reference is the citizen id
        // from the response.
        return result.fold(
            onSuccess = { resp ->
                TransmissionResult(
                    resp.success,
                    CascadeChannel.DATA,
                    resp.citizenId,
                    resp.message,
                )
            },
            onFailure = {
                TransmissionResult(
                    false,
                    CascadeChannel.DATA,
                    null,
                    "Forbidden",
                    it.message ?: "GN decision failed",
                )
            },
        )
    }

    override fun submitShelterOccupancySync(
        shelterId: String,
        currentOccupancy: Int,
        capacity: Int,
        openStatus: String,
    ): TransmissionResult {
        // Like the mission check-in, this resolves the base URL on every call and passes both
        // transports to FieldWorkspaceCoordinator.
        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(context)
        val result = FieldWorkspaceCoordinator.submitShelterOccupancySync(
            shelterId = shelterId,
            currentOccupancy = currentOccupancy,
            capacity = capacity,
            openStatus = openStatus,
            baseUrl = baseUrl,
            transport = httpTransport,
            smsTransport = smsTransport,
            context = context,
        )
        // Any failure is reported with the same "Forbidden" status as the other delegated calls.
        return result.getOrElse {
            TransmissionResult(
                false,
                CascadeChannel.DATA,
                null,
                "Forbidden",
                it.message ?: "Shelter sync failed",
            )
        }
    }
}
