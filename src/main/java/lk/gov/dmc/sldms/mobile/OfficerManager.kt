/*
 * Keeps an officer's postings, the selected active posting and an officer-mode flag, either in
 * process-wide in-memory fields or in private SharedPreferences, chosen by whether
 * inMemoryPostings is non-null. Every read and write checks that map first, so setting it moves
 * the whole object to memory without touching stored preferences. Server calls go through
 * httpTransport with the current AuthManager session's bearer token: syncPostingsFromServer
 * replaces the cache wholesale, while activateToken merges one posting, selects it and turns
 * officer mode on, in that order. Officer mode is always gated on having at least one active
 * posting.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * OfficerManager — management of multiple officer postings and portal modes.
 * Supports in-memory mode or Android SharedPreferences mode.
 */
object OfficerManager {
    private const val PREFS_NAME = "sldms_officer_prefs"
    /**
     * Each posting is kept as JSON under this prefix plus its id; postings are found by scanning
     * all preference keys for the prefix, so two postings with the same id share one key.
     */
    private const val KEY_POSTINGS_PREFIX = "officer_posting_"
    private const val KEY_ACTIVE_POSTING_ID = "active_posting_id"
    private const val KEY_OFFICER_MODE_ACTIVE = "officer_mode_active"

    // In-memory store; when set, it is used instead of SharedPreferences
    @Volatile
    var inMemoryPostings: MutableMap<String, OfficerPosting>? = null
    /**
     * Read only while inMemoryPostings is non-null; it may name a posting that is no longer
     * active, in which case getActivePosting falls back to the first active one.
     */
    @Volatile
    var inMemoryActiveId: String? = null
    @Volatile
    var inMemoryModeActive: Boolean = false

    /**
     * Shared by both network calls; execute hands back the status code and body directly, so
     * callers wait for the response.
     */
    @Volatile
    var httpTransport: AuthHttpTransport = DefaultAuthHttpTransport

    /**
     * A null context yields null, which makes every preference-backed method return its empty or
     * false default or do nothing.
     */
    private fun getPrefs(context: Context?): SharedPreferences? {
        return context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Check if the user has active assignments (postings).
     */
    fun hasOfficerAccess(context: Context?): Boolean {
        // Goes through getPostings, so in memory mode the context is ignored; an empty list gives
        // false.
        return getPostings(context).any { it.isActive() }
    }

    /**
     * Check if officer portal mode is active.
     */
    fun isOfficerModeActive(context: Context?): Boolean {
        if (inMemoryPostings != null) {
            // The stored flag alone is not enough: mode counts as active only while an active
            // posting exists, so postings that expire or are replaced turn it off without any
            // write.
            return inMemoryModeActive && hasOfficerAccess(context)
        }
        val prefs = getPrefs(context) ?: return false
        return prefs.getBoolean(KEY_OFFICER_MODE_ACTIVE, false) && hasOfficerAccess(context)
    }

    /**
     * Activate or deactivate officer portal mode.
     */
    fun setOfficerModeActive(context: Context?, active: Boolean) {
        // Asking to turn mode on with no active posting stores false rather than true.
        val finalState = active && hasOfficerAccess(context)
        if (inMemoryPostings != null) {
            inMemoryModeActive = finalState
            return
        }
        val prefs = getPrefs(context) ?: return
        prefs.edit().putBoolean(KEY_OFFICER_MODE_ACTIVE, finalState).apply()
    }

    /**
     * Get all postings stored locally.
     */
    fun getPostings(context: Context?): List<OfficerPosting> {
        if (inMemoryPostings != null) {
            // Returns a new list of the map's values, unsorted, unlike the preference path below.
            return inMemoryPostings!!.values.toList()
        }

        val prefs = getPrefs(context) ?: return emptyList()
        val postings = mutableListOf<OfficerPosting>()
        for ((key, value) in prefs.all) {
            if (key.startsWith(KEY_POSTINGS_PREFIX) && value is String) {
                // Entries for which fromJson returns null are skipped without error.
                OfficerPosting.fromJson(value)?.let { postings.add(it) }
            }
        }
        // Primary postings come first because true sorts above false; the sort is stable, so ties
        // keep the preference map's iteration order.
        return postings.sortedByDescending { it.isPrimary }
    }

    /**
     * Retrieve active posting.
     */
    fun getActivePosting(context: Context?): OfficerPosting? {
        val postings = getPostings(context).filter { it.isActive() }
        if (postings.isEmpty()) return null

        val activeId = if (inMemoryPostings != null) {
            inMemoryActiveId
        } else {
            getPrefs(context)?.getString(KEY_ACTIVE_POSTING_ID, null)
        }

        // A null stored id, or one naming a missing or inactive posting, falls back to the first
        // active posting, which on the preference path is a primary one if any primary is active.
        return postings.find { it.id == activeId } ?: postings.first()
    }

    /**
     * Switch active posting.
     */
    fun switchActivePosting(context: Context?, postingId: String): Boolean {
        val postings = getPostings(context).filter { it.isActive() }
        // Only active cached postings can be selected; an unknown or inactive id returns false and
        // leaves the current selection unchanged.
        val target = postings.find { it.id == postingId } ?: return false

        if (inMemoryPostings != null) {
            inMemoryActiveId = target.id
            return true
        }

        val prefs = getPrefs(context) ?: return false
        prefs.edit().putString(KEY_ACTIVE_POSTING_ID, target.id).apply()
        return true
    }

    /**
     * Set postings (caching).
     */
    fun savePostings(context: Context?, newPostings: List<OfficerPosting>) {
        if (inMemoryPostings != null) {
            inMemoryPostings?.clear()
            for (p in newPostings) {
                inMemoryPostings?.put(p.id, p)
            }
            // If the old selection is gone, the first new posting is selected even when inactive;
            // an empty list sets the id to null.
            if (newPostings.none { it.id == inMemoryActiveId }) {
                inMemoryActiveId = newPostings.firstOrNull()?.id
            }
            if (newPostings.none { it.isActive() }) {
                inMemoryModeActive = false
            }
            return
        }

        val prefs = getPrefs(context) ?: return
        val editor = prefs.edit()
        // Clear previous posting prefs keys
        for (key in prefs.all.keys) {
            if (key.startsWith(KEY_POSTINGS_PREFIX)) {
                editor.remove(key)
            }
        }
        // Save all postings
        for (p in newPostings) {
            editor.putString(KEY_POSTINGS_PREFIX + p.id, p.toJson())
        }

        // Ensure active posting ID exists in postings
        val currentActiveId = prefs.getString(KEY_ACTIVE_POSTING_ID, null)
        if (newPostings.none { it.id == currentActiveId }) {
            editor.putString(KEY_ACTIVE_POSTING_ID, newPostings.firstOrNull()?.id)
        }

        if (newPostings.none { it.isActive() }) {
            editor.putBoolean(KEY_OFFICER_MODE_ACTIVE, false)
        }
        editor.apply()
    }

    /**
     * Synchronizes postings with the remote backend.
     */
    fun syncPostingsFromServer(context: Context?, dmsBaseUrl: String): Result<List<OfficerPosting>> {
        val session = AuthManager.currentSession ?: return Result.failure(IllegalStateException("No active authenticated session"))
        val baseUrl = dmsBaseUrl.trimEnd(*charArrayOf())
        val url = "$baseUrl/api/v1/identity/me/postings"

        val headers = mapOf(
            "Authorization" to "Bearer ${session.accessToken}",
            "Accept" to "application/json"
        )

        val (statusCode, responseBody) = httpTransport.execute(
            "GET",
            url,
            headers,
            null,
            10000
        )

        // Any non-2xx status fails without touching the cache; exceptions thrown by the transport
        // are not caught here and reach the caller.
        if (statusCode !in 200..299) {
            return Result.failure(IllegalStateException("Failed to sync postings: HTTP $statusCode"))
        }

        val list = parsePostingsResponse(responseBody)
        // A 2xx response that yields no postings saves an empty list, which removes every cached
        // posting, clears the selection and turns officer mode off.
        savePostings(context, list)
        return Result.success(list)
    }

    /**
     * Activates token code via backend. Caches activated postings if successful.
     */
    fun activateToken(context: Context?, tokenCode: String, dmsBaseUrl: String): Result<OfficerPosting> {
        // Example: " ab12cd " becomes "AB12CD", six characters, which passes the length check;
        // Locale.US keeps the uppercasing independent of the device locale.
        val cleanToken = tokenCode.trim().uppercase(Locale.US)
        if (cleanToken.length < 6) {
            return Result.failure(IllegalArgumentException("Invalid officer token format"))
        }

        val session = AuthManager.currentSession ?: return Result.failure(IllegalStateException("No active authenticated session"))
        val baseUrl = dmsBaseUrl.trimEnd(*charArrayOf())
        val url = "$baseUrl/api/v1/identity/activate-token"

        val headers = mapOf(
            "Authorization" to "Bearer ${session.accessToken}",
            "Content-Type" to "application/json",
            "Accept" to "application/json"
        )

        // Escape the token so it cannot break out of the JSON string
        val escapedToken = cleanToken.replace("\\", "\\\\").replace("\"", "\\\"")
        val body = """{"token_code":"$escapedToken"}"""

        val (statusCode, responseBody) = httpTransport.execute(
            "POST",
            url,
            headers,
            body,
            10000
        )

        if (statusCode !in 200..299) {
            // The failure message carries the raw response body alongside the status.
            return Result.failure(IllegalStateException("Activation failed: HTTP $statusCode ($responseBody)"))
        }

        val posting = OfficerPosting.fromJson(responseBody) ?: return Result.failure(IllegalStateException("Invalid posting response from server"))

        // Add newly activated posting into our cache list
        val currentList = getPostings(context).toMutableList()
        // Dropping any older copy first keeps one entry per id. Saving must precede switching,
        // because switchActivePosting only accepts ids among active cached postings; an inactive
        // returned posting is cached but not selected, and mode then turns on only if another
        // posting is active.
        currentList.removeAll { it.id == posting.id }
        currentList.add(posting)
        savePostings(context, currentList)
        switchActivePosting(context, posting.id)
        setOfficerModeActive(context, true)

        return Result.success(posting)
    }

    /**
     * Role helper: isGnOfficer, isHealthOfficer.
     */
    fun isGnOfficer(context: Context?): Boolean {
        val active = getActivePosting(context) ?: return false
        // Either a case-insensitive role code match or a title containing the phrase is enough.
        return active.roleCode.equals("ROLE_GN", ignoreCase = true) || active.title.contains("Grama Niladhari", ignoreCase = true)
    }

    fun isHealthOfficer(context: Context?): Boolean {
        val active = getActivePosting(context) ?: return false
        val healthRoles = listOf("", "", "")
        return healthRoles.contains(active.roleCode) || active.title.contains("Health", ignoreCase = true) || active.title.contains("Medical", ignoreCase = true)
    }

    fun parsePostingsResponse(json: String): List<OfficerPosting> {
        val list = mutableListOf<OfficerPosting>()
        val pattern = "".toRegex()
        val matches = pattern.findAll(json)
        for (match in matches) {
            // Each match is parsed on its own and rejected ones are dropped, so the result can be
            // shorter than the server's list.
            OfficerPosting.fromJson(match.value)?.let { list.add(it) }
        }
        return list
    }
}
