package lk.gov.dmc.sldms.mobile

import android.content.Context
import android.content.SharedPreferences
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager

object GnReviewManager {

    private const val PREFS_NAME = "sldms_gn_review_prefs"
    /**
     * Entries are stored as "gn_item_<citizenId>", for example "gn_item_cit-8910-wp-01", so each
     * citizen has at most one entry.
     */
    private const val KEY_QUEUE_PREFIX = "gn_item_"

    /**
     * If set (non-null), data is stored here instead of SharedPreferences.
     */
    @Volatile
    var inMemoryQueue: MutableList<GnReviewItem>? = null

    /** HTTP transport used to send GN decisions to the backend. */
    @Volatile
    var httpTransport: AuthHttpTransport = DefaultAuthHttpTransport

    /**
     * Live bootstrap queue: populated by [updateFromBootstrap] from the
     * `gn_queue` array of the bootstrap response.
     *
     * This queue is used when no in-memory queue is set and no items are
     * cached in SharedPreferences.
     */
    val liveBootstrapQueue: MutableList<GnReviewItem> = mutableListOf()

    /**
     * Updates the live bootstrap queue from the bootstrap response.
     * When the current session lacks the GN officer role the queue is cleared.
     *
     * @param rawJson the raw JSON body of the bootstrap response
     */
    fun updateFromBootstrap(rawJson: String) {
        // A session without the GN officer role never keeps bootstrap items.
        if (!AuthSessionManager.hasGnOfficerRole()) {
            liveBootstrapQueue.clear()
            return
        }
        // Extract the gn_queue array from the JSON response
        val gnQueueMatch = Regex(""""gn_queue"\s*:\s*\[(.*?)\]""", RegexOption.DOT_MATCHES_ALL)
            .find(rawJson) ?: return
        // The capture ends at the first closing bracket after "gn_queue".
        val arrayContent = gnQueueMatch.groupValues[1]
        // The queue is cleared only after a gn_queue array is found, so a response without that
        // key keeps the previous items.
        liveBootstrapQueue.clear()
        // Only brace-free objects match, and fromJson returning null drops that entry without an
        // error.
        Regex("""\{[^{}]*\}""").findAll(arrayContent).forEach { matchResult ->
            GnReviewItem.fromJson(matchResult.value)?.let { liveBootstrapQueue.add(it) }
        }
    }

    // ── Seed mock GN queue data ───────────────────────────────────────────────
    fun seedDefaultQueue(): List<GnReviewItem> {
        // Builds a fresh list each call and stores nothing; every item uses division GN-821-B, the
        // getPendingQueue default.
        return listOf(
            GnReviewItem(
                citizenId             = "cit-8910-wp-01",
                fullName              = "Jayasinghe Ajith Kumara",
                fullNameSi            = "ජයසිංහ අජිත් කුමාර",
                fullNameTa            = "ஜயசிங்க அஜித் குமார",
                nicNumberMasked       = "198421004812",
                residentialAddress    = "Sector 01, Western Division",
                gnDivisionCode        = "GN-821-B",
                priorityCode          = "PRIORITY_1",
                submittedAtIso        = "2026-11-06T03:44:00Z",
                ocrMatchScore         = 0.99,
                votersRegisterPage    = "Vol 2 / P. 84 / No. 12"
            ),
            GnReviewItem(
                citizenId             = "cit-8910-wp-02",
                fullName              = "Gunawardena Dilani Perera",
                fullNameSi            = "ගුණවර්ධන දිලානි පෙරේරා",
                fullNameTa            = "குணவர்தன திலானி பெரேரா",
                nicNumberMasked       = "199105401923",
                residentialAddress    = "Sector 02, Western Division",
                gnDivisionCode        = "GN-821-B",
                priorityCode          = "PRIORITY_2",
                submittedAtIso        = "2026-11-06T02:15:00Z",
                ocrMatchScore         = 0.96,
                votersRegisterPage    = "Vol 1 / P. 112 / No. 45"
            ),
            GnReviewItem(
                citizenId             = "cit-8910-wp-03",
                fullName              = "Ismail Farook Nazeer",
                fullNameSi            = "ඉස්මායිල් ෆාරූක් නසීර්",
                fullNameTa            = "இஸ்மாயில் பாரூக் நசீர்",
                nicNumberMasked       = "197931002341",
                residentialAddress    = "Sector 03, Western Division",
                gnDivisionCode        = "GN-821-B",
                priorityCode          = "ROUTINE",
                submittedAtIso        = "2026-11-05T18:30:00Z",
                ocrMatchScore         = 0.94,
                votersRegisterPage    = "Vol 3 / P. 14 / No. 02"
            )
        )
    }

    // ── Fetch pending queue ───────────────────────────────────────────────────
    fun getPendingQueue(context: Context?, gnDivisionCode: String = "GN-821-B"): List<GnReviewItem> {
        // In-memory mode: return sorted in-memory queue
        inMemoryQueue?.let { q ->
            return q.filter {
                // Unlike the live-queue filter below, a blank division code matches nothing here.
                it.gnDivisionCode.equals(gnDivisionCode, ignoreCase = true) &&
                it.status.equals("PENDING", ignoreCase = true) &&
                !it.conflictDeclared
            }.sortedBy { it.priorityCode }  // "PRIORITY_1" < "PRIORITY_2" < "ROUTINE" alphabetically
        }
        // Read from SharedPreferences, falling back to the live bootstrap queue
        val pendingLive = liveBootstrapQueue.filter {
            (gnDivisionCode.isBlank() || it.gnDivisionCode.equals(gnDivisionCode, ignoreCase = true)) &&
            it.status.equals("PENDING", ignoreCase = true) &&
            !it.conflictDeclared
        }.sortedBy { it.priorityCode }
        val prefs = getPrefs(context) ?: return pendingLive
        // Returns the live queue directly while the prefs file holds no keys at all; otherwise live
        // items without a stored entry are merged in below.
        if (prefs.all.isEmpty()) return pendingLive
        val list = mutableListOf<GnReviewItem>()
        // Keys without the prefix, non-string values and undecodable JSON are skipped.
        prefs.all.forEach { (key, value) ->
            if (key.startsWith(KEY_QUEUE_PREFIX) && value is String) {
                GnReviewItem.fromJson(value)?.let { item ->
                    if (item.gnDivisionCode.equals(gnDivisionCode, ignoreCase = true) &&
                        item.status.equals("PENDING", ignoreCase = true) &&
                        !item.conflictDeclared) {
                        list.add(item)
                    }
                }
            }
        }
        pendingLive.filterNotTo(list) { prefs.contains("$KEY_QUEUE_PREFIX${it.citizenId}") }
        return list.sortedBy { it.priorityCode }
    }

    // ── Actions: Approve & Reject & Query ─────────────────────────────────────
    /**
     * Approve a citizen record.
     * If [dmsBaseUrl] is provided and a session exists, fires
     * POST {dmsBaseUrl}/api/v1/citizen/verify/gn-decision.
     * A network error or a refusal is returned as a failure; the local decision stays.
     */
    fun approve(
        context: Context?,
        citizenId: String,
        notes: String,
        votersPage: String = "",
        dmsBaseUrl: String = ""
    ): GnDecisionResult =
        applyDecision(context, citizenId, "APPROVED", notes, votersPage, dmsBaseUrl)

    fun reject(
        context: Context?,
        citizenId: String,
        reason: String,
        dmsBaseUrl: String = ""
    ): GnDecisionResult =
        applyDecision(context, citizenId, "REJECTED", reason, null, dmsBaseUrl)

    fun queryInfo(
        context: Context?,
        citizenId: String,
        queryText: String,
        dmsBaseUrl: String = ""
    ): GnDecisionResult =
        applyDecision(context, citizenId, "QUERIED", queryText, null, dmsBaseUrl)

    // ── Actions: Declare Conflict of Interest ─────────────────────────────────
    fun declareConflictOfInterest(
        context: Context?,
        citizenId: String,
        reassignToGn: String = "GN-821-A",
        dmsBaseUrl: String = ""
    ): Boolean {
        // In-memory mode
        inMemoryQueue?.let { q ->
            val idx = q.indexOfFirst { it.citizenId == citizenId }
            if (idx == -1) return false
            val item = q[idx]
            // A declared conflict removes the item from every getPendingQueue result.
            q[idx] = item.copy(
                conflictDeclared = true,
                reassignedGnDivision = reassignToGn,
                decisionNotes    = "Conflict of interest declared. Reassigned to $reassignToGn"
            )
            // In-memory mode never touches SharedPreferences or the live queue.
            return true
        }
        // SharedPreferences path
        val prefs = getPrefs(context) ?: return false
        val key = "$KEY_QUEUE_PREFIX$citizenId"
        // Only records stored under a prefixed key can be flagged, so items known only from the
        // live bootstrap queue return false here.
        val json = prefs.getString(key, null) ?: return false
        val item = GnReviewItem.fromJson(json) ?: return false
        val updated = item.copy(
            conflictDeclared = true,
            reassignedGnDivision = reassignToGn,
            decisionNotes    = "Conflict of interest declared. Reassigned to $reassignToGn"
        )
        prefs.edit().putString(key, updated.toJson()).apply()
        return true
    }

    // ── Internal decision helper ──────────────────────────────────────────────
    private fun applyDecision(
        context: Context?,
        citizenId: String,
        decision: String,
        notes: String,
        votersPage: String?,
        dmsBaseUrl: String
    ): GnDecisionResult {
        val updated: GnReviewItem

        // In-memory mode: update in-memory queue
        val q = inMemoryQueue
        if (q != null) {
            val idx = q.indexOfFirst { it.citizenId == citizenId }
            if (idx == -1) return GnDecisionResult(false, decision, citizenId, "Citizen record not found")
            val item = q[idx]
            updated = item.copy(
                status             = decision,
                decisionNotes      = notes,
                votersRegisterPage = votersPage ?: item.votersRegisterPage
            )
            // Changing status away from PENDING removes the item from getPendingQueue results.
            q[idx] = updated
        } else {
            // SharedPreferences path
            val prefs = getPrefs(context) ?: return GnDecisionResult(false, decision, citizenId, "Storage error")
            val key = "$KEY_QUEUE_PREFIX$citizenId"
            // Items that exist only in the live bootstrap queue have no prefs entry, so the live
            // item is used and its decided copy is stored in prefs.
            val json = prefs.getString(key, null)
                ?: liveBootstrapQueue.firstOrNull { it.citizenId == citizenId }?.toJson()
                ?: return GnDecisionResult(false, decision, citizenId, "Citizen record not found")
            val item = GnReviewItem.fromJson(json) ?: return GnDecisionResult(false, decision, citizenId, "Decode error")
            updated = item.copy(
                status             = decision,
                decisionNotes      = notes,
                votersRegisterPage = votersPage ?: item.votersRegisterPage
            )
            // The local change is queued for writing before any network call is attempted.
            prefs.edit().putString(key, updated.toJson()).apply()
        }

        // Call backend if dmsBaseUrl is configured and session exists
        if (dmsBaseUrl.isNotBlank()) {
            val session = AuthManager.currentSession
            if (session != null) {
                val url = "${dmsBaseUrl.trimEnd('/')}/api/v1/citizen/verify/gn-decision"
                val headers = mapOf(
                    "Authorization" to "Bearer ${session.accessToken}",
                    "Content-Type"  to "application/json"
                )
                val escapedNotes = escapeJson(notes)
                // A null votersPage, as sent by reject and queryInfo, becomes a JSON null rather
                // than an empty string.
                val votersField  = if (votersPage != null) "\"${escapeJson(votersPage)}\"" else "null"
                val body = """{"citizen_id":"$citizenId","confirmed_nic":"${updated.nicNumberMasked}",""" +
                    """"decision":"$decision","notes":"$escapedNotes",""" +
                    """"voters_register_page":$votersField}"""
                // A transport error or a refusal fails the call; the local decision stays recorded
                // and a repeated decision sends it again.
                val sent = runCatching { httpTransport.execute("POST", url, headers, body, 10000) }.getOrNull()
                if (sent == null || sent.first !in 200..299) {
                    return GnDecisionResult(false, decision, citizenId, "Decision saved on this device but not sent: ${sent?.second ?: "no connection"}")
                }
            }
        }

        val message = when (decision) {
            "APPROVED"  -> "Citizen verified and L1 badge issued."
            "REJECTED"  -> "Citizen verification rejected."
            "QUERIED"   -> "Information request sent to citizen."
            else        -> "Decision recorded."
        }
        // Without a backend URL or a session, success reflects only the local update.
        return GnDecisionResult(true, decision, citizenId, message)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private fun getPrefs(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Escapes a value for use inside a JSON string literal. */
    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

    private fun saveQueueLocally(context: Context?, list: List<GnReviewItem>) {
        val prefs = getPrefs(context) ?: return
        val editor = prefs.edit()
        // Each item overwrites its own key; entries for citizens not in the list stay untouched.
        list.forEach { item -> editor.putString("$KEY_QUEUE_PREFIX${item.citizenId}", item.toJson()) }
        // All items are written with one editor and a single apply.
        editor.apply()
    }

    // ── Enrolment queueing ───────────────────────────────────────────────────
    fun enqueueCitizenForGnValidation(context: Context?, item: GnReviewItem) {
        // In-memory mode returns before the live queue or prefs are updated.
        inMemoryQueue?.let { q ->
            q.removeAll { it.citizenId == item.citizenId } // Deduplicate
            // Front insertion does not survive reads, because getPendingQueue re-sorts by priority
            // code.
            q.add(0, item) // Add to the front of the queue
            return
        }
        // Also update the live bootstrap queue
        liveBootstrapQueue.removeAll { it.citizenId == item.citizenId }
        liveBootstrapQueue.add(0, item)

        // Without a context, the item is kept only in the live bootstrap queue.
        val prefs = getPrefs(context) ?: return
        prefs.edit().putString("$KEY_QUEUE_PREFIX${item.citizenId}", item.toJson()).apply()
    }
}
