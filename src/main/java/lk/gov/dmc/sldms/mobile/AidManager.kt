/*
 * Keeps aid requests, aid pledges and one household profile, and merges verified incidents from
 * several sources so that relief requests can be tied to one. Each kind of data has three tiers. A
 * non-null in-memory field takes over all reads and writes. Otherwise data is saved in
 * SharedPreferences as JSON that is built by hand and read back with regexes, and the live
 * bootstrap lists are the fallback when no stored string exists. Saves that reach
 * SharedPreferences with a non-null context also hand a JSON payload to SwarmNodeRouter. Verified
 * incidents are combined in a fixed order of sources, and the first source to supply an id wins.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import lk.gov.dmc.sldms.mobile.data.ContextRepository
import lk.gov.dmc.sldms.mobile.data.ReportRepository
import lk.gov.dmc.sldms.mobile.data.VerifiedIncidentItem

object AidManager {

    /**
     * Thrown by both createAidRequest and saveAidRequest, so a request with a blank incident id
     * can neither be built nor stored.
     */
    const val VERIFIED_INCIDENT_REQUIRED_ERROR = "VERIFIED_INCIDENT_REQUIRED: Relief requests are permitted only for verified incidents"

    /**
     * Sets the in-memory fields to empty but non-null values, which sends every later get and save
     * to memory. From then on, SharedPreferences and the swarm submission are never touched until
     * the fields are set back to null.
     */
    fun resetForTests() {
        inMemoryRequests = mutableListOf()
        inMemoryPledges = mutableListOf()
        inMemoryHousehold = HouseholdProfile()
        liveBootstrapRequests.clear()
        liveBootstrapPledges.clear()
        liveVerifiedIncidents.clear()
    }

    private const val PREFS_NAME = "sldms_aid_prefs"
    private const val KEY_AID_REQUESTS = "aid_requests"
    private const val KEY_AID_PLEDGES = "aid_pledges"
    private const val KEY_HOUSEHOLD = "household_profile"

    /**
     * When non-null, replaces SharedPreferences for requests. Saves return early, so nothing is
     * persisted or submitted.
     */
    @Volatile
    var inMemoryRequests: MutableList<AidRequest>? = null
    @Volatile
    var inMemoryPledges: MutableList<AidPledge>? = null
    @Volatile
    var inMemoryHousehold: HouseholdProfile? = null

    /**
     * Fallback lists returned by the getters only when no stored JSON string exists.
     * liveVerifiedIncidents is guarded by synchronizing on itself.
     */
    val liveBootstrapRequests = mutableListOf<AidRequest>()
    val liveBootstrapPledges = mutableListOf<AidPledge>()
    val liveVerifiedIncidents = mutableListOf<VerifiedIncidentItem>()

    fun createAidRequest(
        verifiedIncidentId: String,
        aidTypeOrNeedCode: String,
        beneficiaryCount: Int = 1,
        urgency: String = "HIGH",
        latitude: Double? = null,
        longitude: Double? = null,
        gnDivision: String = "",
        gnPcode: String = "",
        notes: String = "",
        id: String = UUID.randomUUID().toString()
    ): AidRequest {
        // The trimmed id is the one stored, so an id such as "  " counts as blank and is rejected.
        val cleanIncId = verifiedIncidentId.trim()
        if (cleanIncId.isBlank()) {
            throw IllegalArgumentException(VERIFIED_INCIDENT_REQUIRED_ERROR)
        }

        // The stored aidType and needCode both come from the same resolved need, so the two values
        // can't disagree with each other.
        val resolvedNeed = CodebookHierarchy.resolveNeed(aidTypeOrNeedCode)
        val need4Code = resolvedNeed.p4Code
        val needCode = CodebookHierarchy.needCode(resolvedNeed)

        // Non-positive counts become 1, so 0 or -3 both store 1. Status always starts as PENDING,
        // and the timestamp comes from the AidRequest default.
        return AidRequest(
            id = id,
            aidType = need4Code,
            beneficiaryCount = beneficiaryCount.coerceAtLeast(1),
            urgency = urgency,
            latitude = latitude,
            longitude = longitude,
            gnDivision = gnDivision,
            gnPcode = gnPcode,
            notes = notes,
            status = "PENDING",
            verifiedIncidentId = cleanIncId,
            needCode = needCode
        )
    }

    fun getAvailableVerifiedIncidents(
        contextRepo: ContextRepository? = null,
        reportRepo: ReportRepository? = null,
        context: Context? = null
    ): List<VerifiedIncidentItem> {
        // Insertion order is kept, so the result lists sources in priority order. Later sources
        // add only ids not yet seen. Inside the first source a repeated id overwrites the value
        // but keeps its first position.
        val byId = LinkedHashMap<String, VerifiedIncidentItem>()

        // 1. From PublicContextManager cached bootstrap bundle
        PublicContextManager.currentContext?.verifiedIncidents?.forEach { v ->
            if (v.incidentId.isNotBlank()) byId[v.incidentId] = v
        }

        // 2. From ContextRepository cached context
        contextRepo?.getCachedContext()?.verifiedIncidents?.forEach { v ->
            if (v.incidentId.isNotBlank() && !byId.containsKey(v.incidentId)) {
                byId[v.incidentId] = v
            }
        }

        // 2b. Live bootstrap merge
        synchronized(liveVerifiedIncidents) {
            // Locked so that a concurrent updateFromBootstrap clear-and-refill is never seen half
            // done.
            liveVerifiedIncidents.forEach { v ->
                if (v.incidentId.isNotBlank() && !byId.containsKey(v.incidentId)) {
                    byId[v.incidentId] = v
                }
            }
        }

        // 3. From ReportRepository verified items
        reportRepo?.getVerifiedReports()?.forEach { r ->
            val incId = (r.serverRef ?: r.reportId).trim()
            // The id is serverRef when present, otherwise reportId, trimmed. A report whose id is
            // already present from an earlier source is ignored.
            if (incId.isNotBlank() && !byId.containsKey(incId)) {
                // Report rows carry no title or verification time, so the title is derived from
                // the category and situation codes and verifiedAt is left empty.
                val catCode = CodebookHierarchy.toCategoryCode(r.category)
                val sitCode = CodebookHierarchy.normalizeSituationCode(r.situationCode, catCode)
                byId[incId] = VerifiedIncidentItem(
                    incidentId = incId,
                    typeCode = sitCode,
                    categoryCode = catCode,
                    title = CodebookHierarchy.formatIncidentHierarchy(catCode, sitCode),
                    severity = r.severity,
                    verification = "VERIFIED",
                    gnPcode = r.gnPcode,
                    latitude = r.latitude,
                    longitude = r.longitude,
                    verifiedAt = ""
                )
            }
        }

        // 4. From IncidentReportManager local outbox fallback
        val outbox = runCatching { IncidentReportManager.loadOutbox(context) }.getOrDefault(emptyList())
        // Outbox loading is wrapped in runCatching, so any failure, such as one from a null
        // context, acts as an empty outbox instead of aborting the merge.
        outbox.forEach { r ->
            if (r.status.equals("VERIFIED", ignoreCase = true) || r.status.startsWith("VERIFIED", ignoreCase = true)) {
                // Any status that begins with VERIFIED in any case is accepted. A blank serverRef
                // falls back to the local id.
                val incId = (r.serverRef.takeIf { it.isNotBlank() } ?: r.id).trim()
                if (incId.isNotBlank() && !byId.containsKey(incId)) {
                    val catCode = CodebookHierarchy.toCategoryCode(r.categoryCode)
                    val sitCode = CodebookHierarchy.normalizeSituationCode(r.situationCode, catCode)
                    // Outbox entries have no severity or gnPcode, so severity is taken from the
                    // upper-cased urgency and gnPcode is left empty.
                    byId[incId] = VerifiedIncidentItem(
                        incidentId = incId,
                        typeCode = sitCode,
                        categoryCode = catCode,
                        title = CodebookHierarchy.formatIncidentHierarchy(catCode, sitCode),
                        severity = r.urgency.uppercase(),
                        verification = "VERIFIED",
                        gnPcode = "",
                        latitude = r.latitude,
                        longitude = r.longitude,
                        verifiedAt = ""
                    )
                }
            }
        }

        // For example, if incident A comes from the bootstrap bundle and from a report, the
        // bundle's copy is the one returned.
        return byId.values.toList()
    }

    /**
     * A null context yields null prefs. Writes are then silently skipped, and reads fall through
     * to the bootstrap lists or defaults.
     */
    private fun getPrefs(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The backslash is escaped first so that the backslashes added for quotes and newlines are not
     * doubled again; a"b becomes a\"b.
     */
    private fun esc(s: String): String {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
    }

    private fun extractStr(json: String, key: String, def: String = ""): String {
        // Captures a quoted value that may contain escaped characters, and returns the first match
        // anywhere in the text. Because the key is matched with its quotes, "id" does not match
        // inside "verifiedIncidentId". Escapes are then undone, and def is returned when the key
        // is absent.
        val regex = Regex("\"$key\"\\s*:\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"")
        return regex.find(json)?.groupValues?.get(1)
            ?.replace("\\\"", "\"")
            ?.replace("\\\\", "\\")
            ?.replace("\\n", "\n") ?: def
    }

    private fun extractInt(json: String, key: String, def: Int): Int {
        // A value that is missing, or too large for Int so that toIntOrNull gives null, returns
        // def.
        val regex = Regex("\"$key\"\\s*:\\s*(-?[0-9]+)")
        return regex.find(json)?.groupValues?.get(1)?.toIntOrNull() ?: def
    }

    private fun extractLong(json: String, key: String, def: Long): Long {
        val regex = Regex("\"$key\"\\s*:\\s*(-?[0-9]+)")
        return regex.find(json)?.groupValues?.get(1)?.toLongOrNull() ?: def
    }

    private fun extractNullableDouble(json: String, key: String): Double? {
        // Accepts an optional minus sign, digits and an optional fraction. An absent key gives
        // null, which is how missing coordinates round-trip.
        val regex = Regex("\"$key\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)")
        return regex.find(json)?.groupValues?.get(1)?.toDoubleOrNull()
    }

    internal fun requestToJson(r: AidRequest): String {
        // Null coordinates are left out entirely, so reading back yields null rather than 0. Each
        // part ends with a comma because more fields follow.
        val latPart = if (r.latitude != null) "\"latitude\":${r.latitude}," else ""
        val lonPart = if (r.longitude != null) "\"longitude\":${r.longitude}," else ""
        // The incident id is written under both the camelCase and the snake_case key, matching the
        // two keys the readers try. The timestamp comes last, so it has no trailing comma.
        return "{" +
                "\"id\":\"${esc(r.id)}\"," +
                "\"verifiedIncidentId\":\"${esc(r.verifiedIncidentId)}\"," +
                "\"verified_incident_id\":\"${esc(r.verifiedIncidentId)}\"," +
                "\"needCode\":\"${esc(r.needCode)}\"," +
                "\"aidType\":\"${esc(r.aidType)}\"," +
                "\"beneficiaryCount\":${r.beneficiaryCount}," +
                "\"urgency\":\"${esc(r.urgency)}\"," +
                latPart +
                lonPart +
                "\"gnDivision\":\"${esc(r.gnDivision)}\"," +
                "\"gnPcode\":\"${esc(r.gnPcode)}\"," +
                "\"notes\":\"${esc(r.notes)}\"," +
                "\"status\":\"${esc(r.status)}\"," +
                "\"timestamp\":${r.timestamp}" +
                "}"
    }

    /**
     * Like requests, pledge objects stay flat, with no nested braces, because the readers split
     * stored arrays with a regex for brace-free objects.
     */
    internal fun pledgeToJson(p: AidPledge): String {
        return "{" +
                "\"id\":\"${esc(p.id)}\"," +
                "\"pledgeType\":\"${esc(p.pledgeType)}\"," +
                "\"quantityOrCapacity\":\"${esc(p.quantityOrCapacity)}\"," +
                "\"donorName\":\"${esc(p.donorName)}\"," +
                "\"contactPhone\":\"${esc(p.contactPhone)}\"," +
                "\"notes\":\"${esc(p.notes)}\"," +
                "\"status\":\"${esc(p.status)}\"," +
                "\"timestamp\":${p.timestamp}" +
                "}"
    }

    fun updateFromBootstrap(rawJson: String) {
        // 1. Parse verified_incidents bundle items
        val parsedVerified = PublicContextManager.parseVerifiedIncidentsJson(rawJson)
        // The list is replaced when items were parsed, or when the key is present even with
        // nothing parsed, so an empty array clears stale incidents. If the key is absent, the
        // previous list stays.
        if (parsedVerified.isNotEmpty() || rawJson.contains("\"verified_incidents\"")) {
            synchronized(liveVerifiedIncidents) {
                liveVerifiedIncidents.clear()
                liveVerifiedIncidents.addAll(parsedVerified)
            }
        }

        // 2. Parse aid/relief request items
        val reqMatch = Regex("\"(?:aid_requests|relief_requests)\"\\s*:\\s*\\[(.*?)\\]", RegexOption.DOT_MATCHES_ALL).find(rawJson)
        // The first match under either key is used, and the section runs up to the first closing
        // bracket.
        val reqSection = reqMatch?.groupValues?.get(1) ?: ""
        // A blank or missing section leaves the previous liveBootstrapRequests in place. A
        // non-blank one replaces them completely.
        if (reqSection.isNotBlank()) {
            liveBootstrapRequests.clear()
            val objects = Regex("\\{[^{}]*\\}").findAll(reqSection).map { it.value }
            for (obj in objects) {
                // The camelCase key is tried first and the snake_case key is the default. Both are
                // evaluated eagerly.
                val aidType = extractStr(obj, "aidType", extractStr(obj, "aid_type", ""))
                val verIncId = extractStr(obj, "verifiedIncidentId", extractStr(obj, "verified_incident_id", ""))
                // Entries lacking an aid type or incident id are dropped, which keeps the rule
                // that requests need a verified incident.
                if (aidType.isBlank() || verIncId.isBlank()) continue

                liveBootstrapRequests.add(
                    AidRequest(
                        id = extractStr(obj, "id", UUID.randomUUID().toString()),
                        aidType = aidType,
                        beneficiaryCount = extractInt(obj, "beneficiaryCount", extractInt(obj, "beneficiary_count", 1)),
                        urgency = extractStr(obj, "urgency", "IMMEDIATE"),
                        latitude = extractNullableDouble(obj, "latitude"),
                        longitude = extractNullableDouble(obj, "longitude"),
                        gnDivision = extractStr(obj, "gnDivision", extractStr(obj, "gn_division", "")),
                        gnPcode = extractStr(obj, "gnPcode", extractStr(obj, "gn_pcode", "")),
                        notes = extractStr(obj, "notes", ""),
                        status = extractStr(obj, "status", "PENDING"),
                        timestamp = extractLong(obj, "timestamp", System.currentTimeMillis()),
                        verifiedIncidentId = verIncId,
                        needCode = extractStr(obj, "needCode", extractStr(obj, "need_code", ""))
                    )
                )
            }
        }
    }

    /**
     * Rechecked here because AidRequest can be built directly without going through
     * createAidRequest.
     */
    fun saveAidRequest(context: Context?, request: AidRequest) {
        if (request.verifiedIncidentId.isBlank()) {
            throw IllegalArgumentException(VERIFIED_INCIDENT_REQUIRED_ERROR)
        }

        // In memory mode, an entry with the same id is replaced and the newest is put at the
        // front, with no persistence or submission.
        val mem = inMemoryRequests
        if (mem != null) {
            mem.removeAll { it.id == request.id }
            mem.add(0, request)
            return
        }
        // If nothing is stored yet, this reads the bootstrap list, so those entries are persisted
        // together with the new request.
        val list = getAidRequests(context).toMutableList()
        list.removeAll { it.id == request.id }
        list.add(0, request)
        // The whole list is serialised again, newest first, and a previous entry with the same id
        // is dropped.
        val json = list.joinToString(prefix = "[", postfix = "]", separator = ",") { requestToJson(it) }
        getPrefs(context)?.edit()?.putString(KEY_AID_REQUESTS, json)?.apply()

        // Multi-Node Swarm Trigger
        if (context != null) {
            // The actor is the signed-in user id, or "citizen" when there is no session. The swarm
            // gets only the single new request.
            val currentSession = AuthManager.currentSession
            val adminName = currentSession?.userId ?: "citizen"
            SwarmNodeRouter.submitToSwarmAsync(
                submissionType = "aid_request",
                payloadJson = requestToJson(request),
                actorId = adminName,
                context = context,
                summaryText = "${request.aidType}:${request.beneficiaryCount}:${request.urgency}"
            )
        }
    }

    fun mergeSyncedAidRequests(context: Context?, remoteRequests: List<AidRequest>) {
        // Remote entries with a blank incident id are discarded. If none are left, nothing
        // changes.
        val validRemote = remoteRequests.filter { it.verifiedIncidentId.isNotBlank() }
        if (validRemote.isEmpty()) return

        val mem = inMemoryRequests
        if (mem != null) {
            for (r in validRemote) {
                // Local copies win: a remote entry is appended at the end only if its id is not
                // already present.
                if (mem.none { it.id == r.id }) mem.add(r)
            }
            return
        }

        val list = getAidRequests(context).toMutableList()
        var changed = false
        for (r in validRemote) {
            if (list.none { it.id == r.id }) {
                list.add(r)
                changed = true
            }
        }
        // Writes only when at least one remote entry was added, which avoids rewriting an
        // unchanged list.
        if (changed) {
            val json = list.joinToString(prefix = "[", postfix = "]", separator = ",") { requestToJson(it) }
            getPrefs(context)?.edit()?.putString(KEY_AID_REQUESTS, json)?.apply()
        }
    }

    fun getAidRequests(context: Context?): List<AidRequest> {
        val mem = inMemoryRequests
        // Returns a copy, so callers can't change the in-memory list.
        if (mem != null) return mem.toList()
        val prefs = getPrefs(context)
        val raw = prefs?.getString(KEY_AID_REQUESTS, null)
        if (raw != null) {
            val list = mutableListOf<AidRequest>()
            // Each flat object is parsed on its own. Objects without an id are skipped, and
            // missing fields take defaults such as WATER_DRINKING and IMMEDIATE.
            val objects = Regex("\\{[^{}]*\\}").findAll(raw).map { it.value }
            for (obj in objects) {
                val id = extractStr(obj, "id", "")
                if (id.isBlank()) continue
                list.add(
                    AidRequest(
                        id = id,
                        aidType = extractStr(obj, "aidType", "WATER_DRINKING"),
                        beneficiaryCount = extractInt(obj, "beneficiaryCount", 1),
                        urgency = extractStr(obj, "urgency", "IMMEDIATE"),
                        latitude = extractNullableDouble(obj, "latitude"),
                        longitude = extractNullableDouble(obj, "longitude"),
                        gnDivision = extractStr(obj, "gnDivision", ""),
                        gnPcode = extractStr(obj, "gnPcode", ""),
                        notes = extractStr(obj, "notes", ""),
                        status = extractStr(obj, "status", "PENDING"),
                        timestamp = extractLong(obj, "timestamp", System.currentTimeMillis()),
                        verifiedIncidentId = extractStr(obj, "verifiedIncidentId", extractStr(obj, "verified_incident_id", "")),
                        needCode = extractStr(obj, "needCode", extractStr(obj, "need_code", ""))
                    )
                )
            }
            // A stored string, even "[]", is final here; the bootstrap fallback is used only when
            // no string exists.
            return list
        }
        return liveBootstrapRequests.toList()
    }

    /**
     * Same tiers and ordering as saveAidRequest, but pledges need no verified incident.
     */
    fun saveAidPledge(context: Context?, pledge: AidPledge) {
        val mem = inMemoryPledges
        if (mem != null) {
            mem.removeAll { it.id == pledge.id }
            mem.add(0, pledge)
            return
        }
        val list = getAidPledges(context).toMutableList()
        list.removeAll { it.id == pledge.id }
        list.add(0, pledge)
        val json = list.joinToString(prefix = "[", postfix = "]", separator = ",") { pledgeToJson(it) }
        getPrefs(context)?.edit()?.putString(KEY_AID_PLEDGES, json)?.apply()

        // Multi-Node Swarm Trigger
        if (context != null) {
            val currentSession = AuthManager.currentSession
            // The actor is the user id, then a non-blank donor name, then "donor".
            val donorName = currentSession?.userId ?: pledge.donorName.takeIf { it.isNotBlank() } ?: "donor"
            SwarmNodeRouter.submitToSwarmAsync(
                submissionType = "aid_pledge",
                payloadJson = pledgeToJson(pledge),
                actorId = donorName,
                context = context,
                summaryText = "${pledge.pledgeType}:${pledge.quantityOrCapacity}"
            )
        }
    }

    /**
     * Mirrors getAidRequests. Missing fields default to VOLUNTEER, quantity "1" and status
     * OFFERED.
     */
    fun getAidPledges(context: Context?): List<AidPledge> {
        val mem = inMemoryPledges
        if (mem != null) return mem.toList()
        val prefs = getPrefs(context)
        val raw = prefs?.getString(KEY_AID_PLEDGES, null)
        if (raw != null) {
            val list = mutableListOf<AidPledge>()
            val objects = Regex("\\{[^{}]*\\}").findAll(raw).map { it.value }
            for (obj in objects) {
                val id = extractStr(obj, "id", "")
                if (id.isBlank()) continue
                list.add(
                    AidPledge(
                        id = id,
                        pledgeType = extractStr(obj, "pledgeType", "VOLUNTEER"),
                        quantityOrCapacity = extractStr(obj, "quantityOrCapacity", "1"),
                        donorName = extractStr(obj, "donorName", ""),
                        contactPhone = extractStr(obj, "contactPhone", ""),
                        notes = extractStr(obj, "notes", ""),
                        status = extractStr(obj, "status", "OFFERED"),
                        timestamp = extractLong(obj, "timestamp", System.currentTimeMillis())
                    )
                )
            }
            return list
        }
        return liveBootstrapPledges.toList()
    }

    /**
     * Memory mode only replaces the profile, so nothing is persisted or submitted.
     */
    fun saveHouseholdProfile(context: Context?, profile: HouseholdProfile) {
        if (inMemoryHousehold != null) {
            inMemoryHousehold = profile
            return
        }
        // Built once and reused as the swarm payload, so the stored and the submitted profile are
        // identical.
        val json = "{" +
                "\"gnDivision\":\"${esc(profile.gnDivision)}\"," +
                "\"totalMembers\":${profile.totalMembers}," +
                "\"elderlyCount\":${profile.elderlyCount}," +
                "\"infantCount\":${profile.infantCount}," +
                "\"pregnantCount\":${profile.pregnantCount}," +
                "\"disabledCount\":${profile.disabledCount}," +
                "\"chronicMedicalNeeds\":\"${esc(profile.chronicMedicalNeeds)}\"," +
                "\"updatedAt\":${profile.updatedAt}" +
                "}"
        getPrefs(context)?.edit()?.putString(KEY_HOUSEHOLD, json)?.apply()

        // Multi-Node Swarm Trigger
        if (context != null) {
            val currentSession = AuthManager.currentSession
            val adminName = currentSession?.userId ?: "citizen"
            SwarmNodeRouter.submitToSwarmAsync(
                submissionType = "household_profile",
                payloadJson = json,
                actorId = adminName,
                context = context,
                summaryText = "members:${profile.totalMembers},gn:${profile.gnDivision}"
            )
        }
    }

    /**
     * Missing stored fields take defaults, for example a stored string without totalMembers reads
     * back as 4 members and 1 elderly.
     */
    fun getHouseholdProfile(context: Context?): HouseholdProfile {
        val mem = inMemoryHousehold
        if (mem != null) return mem
        val prefs = getPrefs(context)
        val raw = prefs?.getString(KEY_HOUSEHOLD, null)
        if (raw != null) {
            return HouseholdProfile(
                gnDivision = extractStr(raw, "gnDivision", "LIVE-GPS"),
                totalMembers = extractInt(raw, "totalMembers", 4),
                elderlyCount = extractInt(raw, "elderlyCount", 1),
                infantCount = extractInt(raw, "infantCount", 0),
                pregnantCount = extractInt(raw, "pregnantCount", 0),
                disabledCount = extractInt(raw, "disabledCount", 0),
                chronicMedicalNeeds = extractStr(raw, "chronicMedicalNeeds", ""),
                updatedAt = extractLong(raw, "updatedAt", System.currentTimeMillis())
            )
        }
        // With no stored string and no memory profile, the result is a fresh default
        // HouseholdProfile, and nothing is written.
        return HouseholdProfile()
    }
}
