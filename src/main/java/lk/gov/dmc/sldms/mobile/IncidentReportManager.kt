/*
 * Builds incident reports for sending and keeps them in an outbox on the device. The category and
 * situation lists are copied from GeneratedCodebookCatalogue, and a report can go out three ways:
 * as one compact SMS frame through EmnetFrameCodec, as a direct JSON POST, or through
 * SwarmNodeRouter's delivery cascade. dispatchReportWithMedia and syncPendingMedia write the
 * delivery status, server reference, uploaded photo count and media sync status onto the report
 * object itself, then store it with saveToOutbox. The outbox lives in inMemoryOutbox whenever that
 * list is set, and otherwise as one JSON array string in SharedPreferences. loadOutbox reads the
 * same store back, and findReport, getPendingCount and syncPendingMedia all work from its result.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object IncidentReportManager {
    private const val PREFS_NAME = "sldms_mobile_reports"
    private const val KEY_OUTBOX = "outbox_reports"

    /**
     * Built once, when the object is first used, by copying each catalogue entry into a
     * CategoryItem, so the list keeps the catalogue's order.
     */
    val CATEGORIES = GeneratedCodebookCatalogue.CATEGORIES.map {
        CategoryItem(
            code = it.code,
            icon = it.icon,
            titleEn = it.titleEn,
            titleSi = it.titleSi,
            titleTa = it.titleTa
        )
    }

    /**
     * Each SituationItem keeps its categoryCode, which getSituationsForCategory matches against.
     */
    val SITUATIONS = GeneratedCodebookCatalogue.SITUATIONS.map {
        SituationItem(
            code = it.code,
            categoryCode = it.categoryCode,
            titleEn = it.titleEn,
            titleSi = it.titleSi,
            titleTa = it.titleTa
        )
    }

    fun getSituationsForCategory(catCode: String): List<SituationItem> {
        // Only the argument is trimmed, not the stored categoryCode. For example, " ab " matches a
        // situation whose categoryCode is "AB", but not one whose categoryCode is "AB ". An
        // unknown code gives an empty list.
        return SITUATIONS.filter { it.categoryCode.equals(catCode.trim(), ignoreCase = true) }
    }

    /**
     * Builds the compact "P9" SMS frame for a report, used when no data connection is available.
     */
    fun encodeOfflineSmsFrame(report: IncidentReport): String {
        // Matching is case-insensitive, and any unrecognised or empty urgency falls into class 3.
        // The result goes into urgencyMod, while msgType in the frame is always 1.
        val priorityCode = when (report.urgency.lowercase()) {
            "immediate", "critical" -> 1
            "urgent", "today" -> 2
            else -> 3 // watch
        }
        // When the situation code is blank, the category code is passed in its place. The codec
        // returns a pair: the first part becomes the frame's code and the second its wireCode.
        val swarmCodes = EmnetFrameCodec.resolveSituationWireCode(report.categoryCode, report.situationCode.ifBlank { report.categoryCode })
        val cleanCode = swarmCodes.first
        val sitWire = swarmCodes.second
        // Locale.US keeps the decimal point a dot whatever the device locale is. For example, 7.5
        // and 80.25 become "7.50000,80.25000".
        val pointsStr = String.format(Locale.US, "%.5f,%.5f", report.latitude, report.longitude)

        // Map the local report fields onto a P9Message
        val p9Msg = P9Message(
            msgType = 1,
            version = 1,
            deviceId = ((abs(report.id.hashCode()) % 16777214) + 1) and 0xFFFFFF,
            counter = (System.currentTimeMillis() / 1000) and 0x7FFFFFFFL,
            code = cleanCode,
            wireCode = sitWire,
            placeId = pointsStr,
            urgencyMod = priorityCode,
            affectedCnt = report.peopleAffected.coerceAtLeast(1),
            trappedCnt = if (cleanCode.startsWith("PD-01") || cleanCode.startsWith("PD-02") || cleanCode == "PD-06") report.peopleAffected else 0,
            note = report.note.take(28)
        )
        
        // The frame list comes straight from the codec. Calling first() on it throws if the list
        // is empty.
        val chunks = EmnetFrameCodec.encodeP9MessageFrames(p9Msg)
        return chunks.first() // Only the first frame is used as the SMS payload
    }

    fun submitOnlineHttp(
        report: IncidentReport,
        dmsUrl: String = "https://h1.relay.example",
        timeoutMs: Int = 4000,
    ): Pair<Boolean, String> {
        // Trimming trailing slashes avoids a double slash. For example, "host/" and "host" both
        // become "host/api/v1/public/emergency".
        val endpointUrl = "${dmsUrl.trimEnd('/')}/api/v1/public/emergency"
        
        // Assemble the payload JSON
        val jsonPayload = JSONObject().apply {
            put("incident_type", report.situationCode)
            put("category", report.categoryCode)
            put("urgency", report.urgency)
            put("people_affected", report.peopleAffected)
            put("latitude", report.latitude)
            put("longitude", report.longitude)
            put("accuracy_meters", report.accuracyMeters)
            put("note", report.note)
            // reporter_role is sent only together with a non-blank reporter_id. Guest reports
            // carry neither key.
            if (!report.reporterId.isNullOrBlank()) {
                put("reporter_id", report.reporterId)
                put("reporter_role", report.reporterRole)
            }
            put("report_id", report.id)
            // The media keys are left out entirely when blank, so the server never receives empty
            // strings for them.
            if (report.mediaPhotoRef.isNotBlank()) put("media_photo_ref", report.mediaPhotoRef)
            if (report.mediaVoiceRef.isNotBlank()) put("media_voice_ref", report.mediaVoiceRef)
            if (report.mediaPhotoBase64.isNotBlank()) put("media_photo_base64", report.mediaPhotoBase64)
            if (report.mediaVoiceBase64.isNotBlank()) put("media_voice_base64", report.mediaVoiceBase64)
            // "NONE" is treated the same as blank, so the key appears only for a real sync state.
            if (report.mediaSyncStatus.isNotBlank() && report.mediaSyncStatus != "NONE") put("media_sync_status", report.mediaSyncStatus)
            
            // Standard ISO8601 form
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            // The literal 'Z' in the pattern is correct only because the formatter is switched to
            // UTC here. A new formatter is made on every call.
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // report.timestamp is read as epoch milliseconds, since it is passed to Date.
            put("reported_at", sdf.format(Date(report.timestamp)))
        }

        val data = jsonPayload.toString()
        var conn: HttpURLConnection? = null
        try {
            // The same timeout applies to connecting and to reading. The default of 4000 means
            // each can wait up to four seconds.
            conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                
                // Add active login credential if present
                val session = AuthManager.currentSession
                // The safe call makes a missing session or a blank token skip the header, so the
                // request is then sent without authorization.
                if (session?.accessToken?.isNotBlank() == true) {
                    setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                }
            }
            
            // The body must be fully written before responseCode is read. Closing the writer
            // flushes the UTF-8 bytes into the connection's output stream.
            conn.outputStream.use { os ->
                OutputStreamWriter(os, StandardCharsets.UTF_8).use { osw ->
                    osw.write(data)
                }
            }
            
            val code = conn.responseCode
            // A non-2xx status is read from errorStream, which can be null. In that case resp ends
            // up as "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()
            
            return if (code in 200..299) {
                // If the body is not JSON, or has no "ref" field, the local report id is returned
                // as the reference, so success always carries a non-empty string when the id is
                // non-empty.
                val refCode = try { JSONObject(resp).optString("ref", report.id) } catch (e: Throwable) { report.id }
                Pair(true, refCode)
            } else {
                // Failure text has the form "HTTP 503: <body>" so the caller can show or store it.
                Pair(false, "HTTP $code: $resp")
            }
        } catch (e: Exception) {
            conn?.disconnect()
            // Timeouts, bad URLs and write errors all land here. The result is (false, message),
            // or "Connection failed" when the exception has no message.
            return Pair(false, e.message ?: "Connection failed")
        }
    }

    @Volatile
    var inMemoryOutbox: MutableList<IncidentReport>? = null

    fun saveToOutbox(context: Context?, report: IncidentReport) {
        // In memory mode the context is ignored and nothing is persisted. The report replaces any
        // entry with the same id and moves to the front.
        inMemoryOutbox?.let {
            it.removeAll { q -> q.id == report.id }
            it.add(0, report)
            return
        }
        // Without a context and without an in-memory list, the save is silently dropped.
        if (context == null) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Saving rewrites the whole outbox: the stored array is loaded, edited and written back. A
        // stored string that fails to parse therefore loads as empty, and it is replaced by a list
        // holding only this report.
        val currentList = loadOutbox(context).toMutableList()
        
        // Avoid double insertion of same id
        currentList.removeAll { it.id == report.id }
        // The newest saved report sits at index 0. Re-saving an existing id moves it to the front
        // too.
        currentList.add(0, report)
        
        val jsonArray = JSONArray()
        for (r in currentList) {
            val obj = JSONObject().apply {
                put("id", r.id)
                put("categoryCode", r.categoryCode)
                put("situationCode", r.situationCode)
                put("urgency", r.urgency)
                put("peopleAffected", r.peopleAffected)
                put("latitude", r.latitude)
                put("longitude", r.longitude)
                // The float is widened for JSON. loadOutbox narrows it back with toFloat.
                put("accuracyMeters", r.accuracyMeters.toDouble())
                put("note", r.note)
                put("timestamp", r.timestamp)
                put("status", r.status)
                put("serverRef", r.serverRef)
                put("targetRelay", r.targetRelay)
                put("retryCount", r.retryCount)
                put("lastError", r.lastError)
                // The key is left out when reporterId is null. loadOutbox relies on this, using
                // has("reporterId") to restore null.
                r.reporterId?.let { put("reporterId", it) }
                put("reporterRole", r.reporterRole)
                put("mediaPhotoRef", r.mediaPhotoRef)
                put("mediaVoiceRef", r.mediaVoiceRef)
                put("mediaPhotoBase64", r.mediaPhotoBase64)
                // The multi-photo array is written only when it has entries. loadOutbox treats a
                // missing array as an empty list.
                if (r.mediaPhotosBase64.isNotEmpty()) {
                    val pArr = JSONArray().apply { r.mediaPhotosBase64.forEach { put(it) } }
                    put("mediaPhotosBase64", pArr)
                }
                put("mediaVoiceBase64", r.mediaVoiceBase64)
                put("uploadedPhotoCount", r.uploadedPhotoCount)
                put("mediaSyncStatus", r.mediaSyncStatus)
            }
            jsonArray.put(obj)
        }
        // apply() writes asynchronously. A loadOutbox right after this call still sees the new
        // value through the same SharedPreferences instance.
        prefs.edit().putString(KEY_OUTBOX, jsonArray.toString()).apply()
    }

    fun loadOutbox(context: Context?): List<IncidentReport> {
        // toList returns a copy of the list, so callers can iterate while saveToOutbox changes
        // inMemoryOutbox. The report objects themselves are shared.
        inMemoryOutbox?.let { return it.toList() }
        if (context == null) return emptyList()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_OUTBOX, null) ?: return emptyList()
        try {
            // Any single bad entry ends the whole load in the catch below, so one corrupt record
            // makes the outbox read as empty.
            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<IncidentReport>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val photosList = mutableListOf<String>()
                val pArr = obj.optJSONArray("mediaPhotosBase64")
                if (pArr != null) {
                    for (j in 0 until pArr.length()) {
                        // Blank or non-string entries are skipped, so the rebuilt photo list holds
                        // only non-blank strings.
                        val b64 = pArr.optString(j, "")
                        if (b64.isNotBlank()) photosList.add(b64)
                    }
                }
                // id, categoryCode, situationCode, urgency, peopleAffected, latitude, longitude
                // and timestamp are required, because getX throws when they are missing. Every
                // other field falls back to a default.
                list.add(
                    IncidentReport(
                        id = obj.getString("id"),
                        categoryCode = obj.getString("categoryCode"),
                        situationCode = obj.getString("situationCode"),
                        urgency = obj.getString("urgency"),
                        peopleAffected = obj.getInt("peopleAffected"),
                        latitude = obj.getDouble("latitude"),
                        longitude = obj.getDouble("longitude"),
                        accuracyMeters = obj.optDouble("accuracyMeters", 15.0).toFloat(),
                        note = obj.optString("note", ""),
                        timestamp = obj.getLong("timestamp"),
                        status = obj.optString("status", "QUEUED"),
                        serverRef = obj.optString("serverRef", ""),
                        targetRelay = obj.optString("targetRelay", ""),
                        retryCount = obj.optInt("retryCount", 0),
                        lastError = obj.optString("lastError", ""),
                        reporterId = if (obj.has("reporterId")) obj.optString("reporterId") else null,
                        reporterRole = obj.optString("reporterRole", "guest"),
                        mediaPhotoRef = obj.optString("mediaPhotoRef", ""),
                        mediaVoiceRef = obj.optString("mediaVoiceRef", ""),
                        mediaPhotoBase64 = obj.optString("mediaPhotoBase64", ""),
                        mediaVoiceBase64 = obj.optString("mediaVoiceBase64", ""),
                        mediaPhotosBase64 = photosList,
                        uploadedPhotoCount = obj.optInt("uploadedPhotoCount", 0),
                        mediaSyncStatus = obj.optString("mediaSyncStatus", "NONE")
                    )
                )
            }
            return list
        } catch (e: Throwable) {
            return emptyList()
        }
    }

    /**
     * Escapes the string for use inside a JSON string literal, including quotes, backslashes and
     * control characters.
     */
    private fun escJson(s: String): String {
        return JsonUtils.escapeJson(s)
    }

    /**
     * Dispatches the report through the swarm router's delivery cascade, uploads photo attachments
     * when delivered over data, and records the resulting status in the outbox.
     */
    fun dispatchReportWithMedia(
        context: Context?,
        report: IncidentReport,
        httpTransport: AuthHttpTransport = DefaultAuthHttpTransport,
        smsTransport: SmsTransport? = null
    ): SwarmNodeRouter.CascadeDispatchResult {
        // Build a comprehensive structured JSON payload for the Swarm
        val attachments = report.allPhotoAttachments()
        // Voice data and single photo references count as media even when there are no photo
        // attachments. This decides whether a report ends as "NONE" or as awaiting media sync.
        val hasMedia = attachments.isNotEmpty() || report.mediaPhotoRef.isNotBlank() || report.mediaVoiceRef.isNotBlank() || report.mediaVoiceBase64.isNotBlank()
        // The payload is built by hand with every string escaped. Photo bytes are not embedded;
        // only their count is sent, and the photos go up separately after a data delivery.
        val payloadJson = buildString {
            append("{\"report_id\":\"${escJson(report.id)}\",")
            append("\"category\":\"${escJson(report.categoryCode)}\",")
            append("\"incident_type\":\"${escJson(report.situationCode)}\",")
            append("\"urgency\":\"${escJson(report.urgency)}\",")
            append("\"people_affected\":${report.peopleAffected},")
            append("\"latitude\":${report.latitude},")
            append("\"longitude\":${report.longitude},")
            append("\"note\":\"${escJson(report.note)}\",")
            append("\"attachment_count\":${attachments.size}")
            if (report.mediaPhotoRef.isNotBlank()) append(",\"media_photo_ref\":\"${escJson(report.mediaPhotoRef)}\"")
            if (report.mediaVoiceRef.isNotBlank()) append(",\"media_voice_ref\":\"${escJson(report.mediaVoiceRef)}\"")
            if (report.mediaVoiceBase64.isNotBlank()) append(",\"media_voice_base64\":\"${escJson(report.mediaVoiceBase64)}\"")
            append("}")
        }
        
        // The cascade picks the delivery tier. Its targetOrRef holds a server reference for data
        // delivery and for pigeon mode, and a relay target for SMS delivery.
        val dispatchResult = SwarmNodeRouter.dispatchWithCascade(
            context = context,
            submissionType = "incident_report",
            recordId = report.id,
            actorId = report.reporterId ?: "guest",
            latitude = report.latitude,
            longitude = report.longitude,
            summaryText = "${report.situationCode}|${report.peopleAffected}P|${report.note}",
            payloadJson = payloadJson,
            httpTransport = httpTransport,
            smsTransport = smsTransport
        )
        
        when (dispatchResult.tier) {
            // Only data delivery gives a server reference that photos can be attached to, so this
            // is the only branch that uploads photos.
            SwarmNodeRouter.DeliveredTier.TIER_1_DATA_HX -> {
                report.status = "SENT_ONLINE"
                report.serverRef = dispatchResult.targetOrRef
                // Upload the photo attachments one by one, stopping at the first failure
                var allPhotosOk = true
                var uploadedCount = 0
                // seqIndex is 1-based. uploadedCount records how many photos succeeded so that
                // syncPendingMedia can resume from there.
                for ((idx, b64) in attachments.withIndex()) {
                    // Photos go up in order under the server reference just stored. For example,
                    // with 3 attachments where the second upload fails, uploadedCount is 1, and
                    // syncPendingMedia later resumes at seqIndex 2.
                    val uploadRes = SwarmNodeRouter.uploadSubmissionAttachmentSequential(
                        submissionId = report.serverRef,
                        seqIndex = idx + 1,
                        totalCount = attachments.size,
                        photoBase64 = b64,
                        reportId = report.id,
                        transport = httpTransport
                    )
                    if (!uploadRes.first) {
                        allPhotosOk = false
                        break
                    }
                    uploadedCount++
                }
                report.uploadedPhotoCount = uploadedCount
                // With media but no photo attachments, for example voice only, the loop does not
                // run and allPhotosOk stays true, so the status becomes "SYNCED".
                report.mediaSyncStatus = when {
                    !hasMedia -> "NONE"
                    allPhotosOk -> "SYNCED"
                    else -> "QUEUED_FOR_DATA_SYNC"
                }
            }
            SwarmNodeRouter.DeliveredTier.TIER_2_DIRECT_SMS_RELAY -> {
                report.status = "SENT_SMS"
                report.targetRelay = dispatchResult.targetOrRef
                report.mediaSyncStatus = if (hasMedia) "QUEUED_FOR_DATA_SYNC" else "NONE"
            }
            SwarmNodeRouter.DeliveredTier.TIER_3_PIGEON_MODE -> {
                // Pigeon mode leaves the report "QUEUED", so getPendingCount still counts it, but
                // its serverRef is filled from the dispatch result.
                report.status = "QUEUED"
                report.serverRef = dispatchResult.targetOrRef
                report.mediaSyncStatus = if (hasMedia) "QUEUED_FOR_DATA_SYNC" else "NONE"
            }
            SwarmNodeRouter.DeliveredTier.FAILED -> {
                // On failure serverRef is not touched, so a blank reference makes syncPendingMedia
                // send a header first.
                report.status = "QUEUED"
                report.mediaSyncStatus = if (hasMedia) "QUEUED_FOR_DATA_SYNC" else "NONE"
            }
        }
        
        // Saving last means the stored record always reflects the tier chosen above, whichever
        // branch ran.
        saveToOutbox(context, report)
        return dispatchResult
    }

    /**
     * Sequential media sync for reports whose media is queued for data sync.
     * Sends the JSON header when needed, then uploads the remaining photos one at a time.
     */
    fun syncPendingMedia(
        context: Context?,
        httpTransport: AuthHttpTransport = DefaultAuthHttpTransport
    ): Int {
        // The loop runs over a snapshot. saveToOutbox below rewrites the store and moves each
        // saved report to the front, without disturbing this iteration.
        val currentList = loadOutbox(context)
        var successCount = 0
        
        for (report in currentList) {
            if (report.mediaSyncStatus != "QUEUED_FOR_DATA_SYNC") continue
            val attachments = report.allPhotoAttachments()
            var serverRef = report.serverRef
            // A report that already has a server reference counts as having its header synced,
            // unless the header is resent below and fails.
            var headerSyncOk = serverRef.isNotBlank()
            
            // Submit the JSON header if it wasn't sent yet or media references need syncing
            if (serverRef.isBlank() || report.mediaPhotoRef.isNotBlank() || report.mediaVoiceRef.isNotBlank() || report.mediaVoiceBase64.isNotBlank()) {
                val minimalJson = buildString {
                    append("{\"report_id\":\"${escJson(report.id)}\",")
                    append("\"category\":\"${escJson(report.categoryCode)}\",")
                    append("\"incident_type\":\"${escJson(report.situationCode)}\",")
                    append("\"attachment_count\":${attachments.size}")
                    if (report.mediaPhotoRef.isNotBlank()) append(",\"media_photo_ref\":\"${escJson(report.mediaPhotoRef)}\"")
                    if (report.mediaVoiceRef.isNotBlank()) append(",\"media_voice_ref\":\"${escJson(report.mediaVoiceRef)}\"")
                    if (report.mediaVoiceBase64.isNotBlank()) append(",\"media_voice_base64\":\"${escJson(report.mediaVoiceBase64)}\"")
                    append("}")
                }
                // The first part of the result marks success. Its second part is used as the new
                // server reference only when none existed before.
                val postRes = SwarmNodeRouter.submitToSwarm("incident_media_sync", minimalJson, report.reporterId ?: "guest", httpTransport)
                headerSyncOk = postRes.first
                if (headerSyncOk) {
                    if (serverRef.isBlank()) {
                        serverRef = postRes.second
                        report.serverRef = serverRef
                    }
                }
            }
            
            // If the header step fails, the report is neither changed nor saved, so it stays
            // queued for the next call.
            if (headerSyncOk && serverRef.isNotBlank()) {
                // Upload the photos that are still pending, in order
                var allPhotosOk = true
                // The clamp keeps the resume point inside the current attachment list. For
                // example, a stored count of 2 with 5 attachments resumes at index 2, which is
                // sent as seqIndex 3.
                var completedCount = report.uploadedPhotoCount.coerceIn(0, attachments.size)
                // Already-uploaded photos are skipped by starting at the stored count.
                val startIdx = completedCount
                for (idx in startIdx until attachments.size) {
                    val uploadRes = SwarmNodeRouter.uploadSubmissionAttachmentSequential(
                        submissionId = serverRef,
                        seqIndex = idx + 1,
                        totalCount = attachments.size,
                        photoBase64 = attachments[idx],
                        reportId = report.id,
                        transport = httpTransport
                    )
                    if (uploadRes.first) {
                        completedCount++
                    } else {
                        allPhotosOk = false
                        break
                    }
                }
                // The progress count is stored whether or not every photo went up, so a later call
                // resumes after the last success.
                report.uploadedPhotoCount = completedCount
                if (allPhotosOk) {
                    report.mediaSyncStatus = "SYNCED"
                    saveToOutbox(context, report)
                    // successCount counts only reports whose remaining photos all uploaded in this
                    // call.
                    successCount++
                } else {
                    saveToOutbox(context, report)
                }
            }
        }
        return successCount
    }

    fun findReport(context: Context?, id: String): IncidentReport? {
        // Returns the first report with this exact id, or null if none matches or no store is
        // available.
        return loadOutbox(context).find { it.id == id }
    }

    fun clearOutbox(context: Context?) {
        // Both stores are cleared when both exist. Without a context, only the in-memory list is
        // emptied.
        inMemoryOutbox?.clear()
        if (context != null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().remove(KEY_OUTBOX).apply()
        }
    }

    fun getPendingCount(context: Context?): Int {
        // Only the exact status "QUEUED" counts. Reports marked "SENT_SMS" or "SENT_ONLINE" are
        // excluded even while their media is still waiting to sync.
        return loadOutbox(context).count { it.status == "QUEUED" }
    }
}
