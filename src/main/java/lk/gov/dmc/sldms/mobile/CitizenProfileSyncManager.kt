/*
 * Fetches and uploads an authenticated citizen's profile over HTTP, and spreads a fetched profile
 * across local stores. pullAndMergeProfile resolves a bearer token and sends a GET to the
 * profile-sync endpoint. It parses the reply with parseProfileSyncResponse and passes the
 * language, pins and history to the theme manager, the pinned-places repository, the history
 * cache, the report repository and AidManager. pushProfile sends a PUT whose body comes from
 * serializeProfileSyncPayload, and the async variants run either call on a new thread.
 * cachedHistory (locked on itself) and the volatile lastSyncedSnapshot are the state shared
 * between those threads.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Context
import java.util.Locale
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.ReportRepository

/**
 * API client for syncing authenticated citizen profile data with the backend
 * (preferences, pinned places, and submission history).
 */
object CitizenProfileSyncManager {

    /**
     * Result of one parse, and syncedAtMs comes from the device clock when parsing ends, not from
     * the server.
     */
    data class ProfileSyncSnapshot(
        val userId: String,
        val preferredLang: String,
        val pinnedPlaces: List<PinnedPlaceItem>,
        val submissionHistory: List<SyncedSubmissionItem>,
        val syncedAtMs: Long
    )

    /**
     * One history entry after the parser has tried several key spellings; an absent field becomes
     * an empty string, except that submissionType defaults to "incident_report" and status to
     * "RECEIVED".
     */
    data class SyncedSubmissionItem(
        val submissionId: String,
        val submissionType: String,
        val categoryCode: String,
        val situationOrNeedCode: String,
        val status: String,
        val verificationStatus: String,
        val gnPcode: String,
        val summary: String,
        val createdAt: String,
        val verifiedIncidentId: String = ""
    )

    /**
     * Written only at the end of a pull that finished every merge without throwing, or by
     * resetForTests; volatile so threads see the snapshot written by the background pull thread.
     */
    @Volatile
    var lastSyncedSnapshot: ProfileSyncSnapshot? = null
        private set

    // In-memory copy of the last synced submission history
    private val cachedHistory = mutableListOf<SyncedSubmissionItem>()

    /**
     * Copies under the list's own lock, so a caller gets a stable list even while a pull is
     * replacing the contents.
     */
    fun getCachedSubmissionHistory(): List<SyncedSubmissionItem> {
        synchronized(cachedHistory) {
            return cachedHistory.toList()
        }
    }

    /** Resets in-memory sync caches (for unit tests). */
    fun resetForTests() {
        // Uses the same lock as the pull and the getter, so a reset never interleaves with a
        // half-finished replacement.
        synchronized(cachedHistory) {
            cachedHistory.clear()
        }
        lastSyncedSnapshot = null
    }

    /**
     * Resolves the bearer token of the authenticated session, falling back to the current
     * and then the stored citizen session.
     */
    fun resolveAuthenticatedBearerToken(context: Context? = null): Pair<AuthState.Authenticated, String>? {
        val authState = AuthSessionManager.getCurrentState()
        // Any state other than Authenticated yields null, and every network method then returns
        // before making a request.
        if (authState !is AuthState.Authenticated) return null

        // The first non-blank token wins: the auth state's own, then the current AuthManager
        // session, then a session loaded with the given context; the winner is trimmed, so a blank
        // state token and a session token " abc " give "abc".
        val token =
            authState.accessToken.ifBlank { AuthManager.currentSession?.accessToken.orEmpty() }
                .ifBlank { AuthManager.loadSession(context)?.accessToken.orEmpty() }
                .trim()

        // A token that is only whitespace after all fallbacks counts as no token.
        if (token.isBlank()) return null
        return authState to token
    }

    /**
     * Pulls and merges the active profile from backend for the current authenticated citizen.
     */
    fun pullAndMergeProfile(
        pinnedRepo: PinnedPlacesRepository? = null,
        reportRepo: ReportRepository? = null,
        context: Context? = null,
        baseUrl: String = SwarmNodeRouter.getActiveBaseUrl(context),
        transport: AuthHttpTransport = AuthManager.httpTransport,
        timeoutMs: Int = 8000
    ): ProfileSyncSnapshot? {
        // A null from the resolver makes the pull return null without any I/O.
        val (authState, token) = resolveAuthenticatedBearerToken(context) ?: return null

        val cleanBase = baseUrl.trimEnd(*charArrayOf())
        // A blank base URL means no request is attempted.
        if (cleanBase.isBlank()) return null
        val url = "$cleanBase/api/v1/citizen/profile-sync"

        val headers = mapOf(
            "Accept" to "application/json",
            "Authorization" to "Bearer $token"
        )

        // Any Throwable from the transport, the parser or a merge step becomes null, so callers
        // cannot tell a network failure from a failed merge; merges done before a throw stay
        // applied while lastSyncedSnapshot keeps its old value.
        return try {
            val (status, resp) = transport.execute(
                method = "GET",
                url = url,
                headers = headers,
                body = null,
                timeoutMs = timeoutMs
            )

            // A non-2xx status or an empty body returns before any local state is touched.
            if (status !in 200..299 || resp.isBlank()) return null

            // The authenticated user's id is used only when the JSON carries no user id key.
            val snapshot = parseProfileSyncResponse(resp, fallbackUserId = authState.userId)
                ?: return null

            // 1. Sync preferred language
            if (snapshot.preferredLang.isNotBlank() && snapshot.preferredLang.lowercase(Locale.US) in listOf("", "", "")) {
                StitchThemeManager.setLanguage(context, snapshot.preferredLang.lowercase(Locale.US))
            }

            // 2. Sync pinned places
            if (snapshot.pinnedPlaces.isNotEmpty()) {
                // The merge is not called when the server sends no pins, so this step leaves local
                // pins as they are.
                pinnedRepo?.mergeRemotePinnedPlaces(snapshot.pinnedPlaces, context)
            }

            // 3. Merge history into local caches
            synchronized(cachedHistory) {
                // The cache is replaced rather than merged, so an empty server history empties it;
                // doing both steps under the lock keeps readers from seeing a partly filled list.
                cachedHistory.clear()
                cachedHistory.addAll(snapshot.submissionHistory)
            }

            // 4. Merge local components of submission history
            val incidentDrafts = mutableListOf<IncidentReportDraft>()
            val reliefRequests = mutableListOf<AidRequest>()

            for (item in snapshot.submissionHistory) {
                val isRelief = item.submissionType.lowercase(Locale.US).contains("") || 
                               item.submissionType.lowercase(Locale.US).contains("relief")
                if (isRelief) {
                    // Relief entries without a verified incident id are not passed to AidManager,
                    // though they remain in cachedHistory.
                    if (item.verifiedIncidentId.isNotBlank()) {
                        // The need code falls back to the category code when the situation or need
                        // code is blank.
                        val needCode = item.situationOrNeedCode.ifBlank { item.categoryCode }
                        val parsed = CodebookHierarchy.resolveNeed(needCode)
                        // Fields the server does not send get fixed values: one beneficiary,
                        // urgency "HIGH", and status "RECEIVED" when the synced status is blank.
                        reliefRequests.add(
                            AidRequest(
                                id = item.submissionId,
                                aidType = parsed.p4Code,
                                beneficiaryCount = 1,
                                urgency = "HIGH",
                                gnPcode = item.gnPcode,
                                notes = item.summary,
                                status = item.status.ifBlank { "RECEIVED" },
                                verifiedIncidentId = item.verifiedIncidentId,
                                needCode = CodebookHierarchy.needCode(parsed)
                            )
                        )
                    }
                } else {
                    // The category code is normalized first because the situation code is then
                    // normalized against it.
                    val catCode = CodebookHierarchy.toCategoryCode(item.categoryCode.ifBlank { "" })
                    val safeSitCode = CodebookHierarchy.normalizeSituationCode(item.situationOrNeedCode, catCode)
                    // Drafts are marked delivered with serverRef set to the submission id;
                    // deliveryStatusText takes verification status, then status, then "Sent", so
                    // verification "" with status "RECEIVED" shows "RECEIVED".
                    incidentDrafts.add(
                        IncidentReportDraft(
                            reportId = item.submissionId,
                            category = catCode,
                            severity = "HIGH",
                            description = item.summary,
                            gnPcode = item.gnPcode,
                            situationCode = safeSitCode,
                            isDelivered = true,
                            verificationStatus = item.verificationStatus.uppercase(Locale.US),
                            serverRef = item.submissionId,
                            deliveryStatusText = item.verificationStatus.ifBlank { item.status.ifBlank { "Sent" } }
                        )
                    )
                }
            }

            if (incidentDrafts.isNotEmpty()) {
                // With a null reportRepo the drafts are built and then discarded.
                reportRepo?.mergeRemoteHistory(incidentDrafts)
            }
            if (reliefRequests.isNotEmpty()) {
                AidManager.mergeSyncedAidRequests(context, reliefRequests)
            }

            // Set only after every merge has returned, so the published snapshot always reflects a
            // completed pull.
            lastSyncedSnapshot = snapshot
            snapshot
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Pushes the preferred language and pinned places to the backend.
     */
    fun pushProfile(
        pinnedRepo: PinnedPlacesRepository? = null,
        preferredLang: String = StitchThemeManager.currentLang,
        context: Context? = null,
        baseUrl: String = SwarmNodeRouter.getActiveBaseUrl(context),
        transport: AuthHttpTransport = AuthManager.httpTransport,
        timeoutMs: Int = 8000
    ): Boolean {
        // No token means false with no request.
        val (_, token) = resolveAuthenticatedBearerToken(context) ?: return false

        val cleanBase = baseUrl.trimEnd(*charArrayOf())
        if (cleanBase.isBlank()) return false
        val url = "$cleanBase/api/v1/citizen/profile-sync"

        // A null repository yields an empty pinned_places array in the body.
        val pins = pinnedRepo?.getPinnedPlaces() ?: emptyList()
        val payload = serializeProfileSyncPayload(preferredLang, pins)

        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Authorization" to "Bearer $token"
        )

        return try {
            // The response body is ignored, and the status code alone decides the result.
            val (status, _) = transport.execute(
                method = "PUT",
                url = url,
                headers = headers,
                body = payload,
                timeoutMs = timeoutMs
            )
            status in 200..299
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * onComplete runs on the new background thread, not the caller's; when no token resolves up
     * front no thread starts and onComplete is never invoked, and the pull checks the token again
     * inside the thread.
     */
    fun pullProfileAsync(
        pinnedRepo: PinnedPlacesRepository?,
        reportRepo: ReportRepository?,
        context: Context?,
        onComplete: ((ProfileSyncSnapshot?) -> Unit)? = null
    ) {
        if (resolveAuthenticatedBearerToken(context) == null) return
        Thread {
            val snap = pullAndMergeProfile(pinnedRepo, reportRepo, context)
            onComplete?.invoke(snap)
        }.start()
    }

    /**
     * The Boolean from pushProfile is discarded, so the caller never learns whether the upload
     * succeeded.
     */
    fun pushProfileAsync(
        pinnedRepo: PinnedPlacesRepository?,
        preferredLang: String = StitchThemeManager.currentLang,
        context: Context? = null
    ) {
        if (resolveAuthenticatedBearerToken(context) == null) return
        Thread {
            pushProfile(pinnedRepo, preferredLang, context)
        }.start()
    }

    /**
     * Parses the backend profile-sync JSON response.
     */
    fun parseProfileSyncResponse(rawJson: String, fallbackUserId: String = ""): ProfileSyncSnapshot? {
        // Unparseable JSON or a non-object root is the only case that returns null; every missing
        // field after this gets a default.
        val root = try {
            JsonAst.JsonParser.parse(rawJson).asObject() ?: return null
        } catch (_: Throwable) {
            return null
        }

        // Accepts both a response wrapped in a "profile" object and a flat profile object.
        val profileNode = root.getObject("profile") ?: root
        // Keys are tried snake_case first, then camelCase, then the fallback; a key that is
        // present but empty stops the chain, because trim returns "" rather than null.
        val userId = profileNode.getString("user_id")?.trim() 
            ?: profileNode.getString("userId")?.trim() 
            ?: fallbackUserId.trim()

        val prefs = profileNode.getObject("preferences")
        // The preferences object is searched before the profile node itself, and an empty string
        // results when neither has a language.
        val preferredLang = prefs?.getString("preferred_lang")?.trim() 
            ?: prefs?.getString("preferredLang")?.trim() 
            ?: profileNode.getString("preferred_lang")?.trim() 
            ?: profileNode.getString("preferredLang")?.trim() 
            ?: ""

        val pinnedPlaces = mutableListOf<PinnedPlaceItem>()
        // Array elements that are not objects are skipped.
        val pinnedArr = profileNode.getArray("pinned_places") ?: profileNode.getArray("pinnedPlaces")
        if (pinnedArr != null) {
            for (valNode in pinnedArr.list) {
                val item = valNode.asObject() ?: continue
                val pcode = item.getString("gn_pcode")?.trim() 
                    ?: item.getString("gnPcode")?.trim() 
                    ?: item.getString("pcode")?.trim() 
                    ?: ""
                // A pin without any pcode key is dropped, since the pcode is what the other
                // fallbacks build on.
                if (pcode.isBlank()) continue

                // When no id key is present the id is derived from the pcode, so pcode "X1" gives
                // "pin-X1".
                val pinId = item.getString("")?.trim() 
                    ?: item.getString("pin_id")?.trim() 
                    ?: "pin-$pcode"
                
                // The label falls back to the pcode, and gnDivision falls back to the label, so a
                // pin carrying only a pcode has that value in all three fields.
                val label = item.getString("label")?.trim() 
                    ?: item.getString("name")?.trim() 
                    ?: pcode
                
                val gnDivision = item.getString("gn_division")?.trim() 
                    ?: item.getString("gnDivision")?.trim() 
                    ?: label
                
                val dsDivision = item.getString("ds_division")?.trim() 
                    ?: item.getString("dsDivision")?.trim() 
                    ?: ""
                
                val district = item.getString("district")?.trim() ?: ""

                // Coordinates stay null when neither spelling is present as a number.
                val lat = item.getDouble("latitude") ?: item.getDouble("lat")
                val lon = item.getDouble("longitude") ?: item.getDouble("lon")

                pinnedPlaces.add(
                    PinnedPlaceItem(
                        id = pinId,
                        label = label,
                        gnPcode = pcode,
                        gnDivision = gnDivision,
                        dsDivision = dsDivision,
                        district = district,
                        latitude = lat,
                        longitude = lon
                    )
                )
            }
        }

        val submissionHistory = mutableListOf<SyncedSubmissionItem>()
        // Three alternative array keys are accepted, in this order.
        val histArr = profileNode.getArray("submission_history") 
            ?: profileNode.getArray("submissionHistory") 
            ?: profileNode.getArray("submissions")
        if (histArr != null) {
            for (valNode in histArr.list) {
                val item = valNode.asObject() ?: continue
                val subId = item.getString("submission_id")?.trim() 
                    ?: item.getString("")?.trim() 
                    ?: item.getString("report_id")?.trim() 
                    ?: ""
                // Entries without a usable id are skipped, so every item in the snapshot has a
                // non-blank submissionId.
                if (subId.isBlank()) continue

                submissionHistory.add(
                    SyncedSubmissionItem(
                        submissionId = subId,
                        submissionType = item.getString("submission_type")?.trim() 
                            ?: item.getString("type")?.trim() 
                            ?: "incident_report",
                        categoryCode = item.getString("category_code")?.trim() 
                            ?: item.getString("category")?.trim() 
                            ?: "",
                        situationOrNeedCode = item.getString("situation_code")?.trim() 
                            ?: item.getString("type_code")?.trim() 
                            ?: item.getString("need_code")?.trim() 
                            ?: item.getString("")?.trim() 
                            ?: "",
                        status = item.getString("status")?.trim() ?: "RECEIVED",
                        verificationStatus = item.getString("verification_status")?.trim() 
                            ?: item.getString("verification")?.trim() 
                            ?: "",
                        gnPcode = item.getString("gn_pcode")?.trim() 
                            ?: item.getString("gnPcode")?.trim() 
                            ?: "",
                        summary = item.getString("summary")?.trim() 
                            ?: item.getString("description")?.trim() 
                            ?: item.getString("notes")?.trim() 
                            ?: "",
                        createdAt = item.getString("created_at")?.trim() 
                            ?: item.getString("createdAt")?.trim() 
                            ?: "",
                        verifiedIncidentId = item.getString("verified_incident_id")?.trim() 
                            ?: item.getString("verifiedIncidentId")?.trim() 
                            ?: ""
                    )
                )
            }
        }

        return ProfileSyncSnapshot(
            userId = userId,
            preferredLang = preferredLang,
            pinnedPlaces = pinnedPlaces,
            submissionHistory = submissionHistory,
            syncedAtMs = System.currentTimeMillis()
        )
    }

    /**
     * Serializes the preferred language and pinned places into the profile-sync request body.
     */
    fun serializeProfileSyncPayload(preferredLang: String, pins: List<PinnedPlaceItem>): String {
        // The language is trimmed and lowercased before sending, so " SI " becomes "si".
        val langNorm = preferredLang.trim().lowercase(Locale.US).ifBlank { "" }
        val builder = StringBuilder()
        // The JSON is assembled by hand, with every string value passed through esc before it is
        // appended.
        builder.append("{\"preferences\":{\"preferred_lang\":\"").append(esc(langNorm)).append("\"},")
        builder.append("\"pinned_places\":[")
        pins.forEachIndexed { i, p ->
            if (i > 0) builder.append(",")
            builder.append("")
                .append(esc(p.id)).append("\",\"label\":\"").append(esc(p.label))
                .append("\",\"gn_pcode\":\"").append(esc(p.gnPcode))
                .append("\",\"gn_division\":\"").append(esc(p.gnDivision))
                .append("\",\"ds_division\":\"").append(esc(p.dsDivision))
                .append("\",\"district\":\"").append(esc(p.district)).append("\"")
            // Coordinates are written only when both are present, so a pin with only a latitude
            // sends neither; each number is appended with its default string form.
            if (p.latitude != null && p.longitude != null) {
                builder.append(",\"latitude\":").append(p.latitude)
                    .append(",\"longitude\":").append(p.longitude)
            }
            builder.append("}")
        }
        builder.append("]}")
        return builder.toString()
    }

    private fun esc(s: String): String {
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "")
    }

    /**
     * Formats a submission history title as category and type hierarchy.
     */
    fun formatHistoryItemTitle(item: SyncedSubmissionItem, lang: String = StitchThemeManager.currentLang): String {
        val isRelief = item.submissionType.lowercase(Locale.US).contains("") || 
                       item.submissionType.lowercase(Locale.US).contains("relief")
        // Relief entries format a need hierarchy, with the category code used when the need code
        // is blank; all other entries format an incident hierarchy.
        return if (isRelief) {
            CodebookHierarchy.formatNeedHierarchy(
                needCodeOrLabel = item.situationOrNeedCode.ifBlank { item.categoryCode },
                lang = lang
            )
        } else {
            // Without a category code, the first two characters of the situation code stand in for it
            val safeCat = item.categoryCode.ifBlank { 
                if (item.situationOrNeedCode.length >= 2) item.situationOrNeedCode.take(2) else "" 
            }
            CodebookHierarchy.formatIncidentHierarchy(
                category = safeCat,
                situationCode = item.situationOrNeedCode,
                lang = lang
            )
        }
    }
}
