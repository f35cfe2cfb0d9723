/*
 * Turns several sign-in flows (direct PKCE token call, OAuth code redirect, node-verified Google
 * ID token or code, edge-broker browser hop, localhost callback server) into a CitizenSession
 * whose claims are checked against AuthSessionManager allowlists. saveSession mirrors an accepted
 * session into AuthSessionManager, caches it, and stores tokens encrypted by AuthKeystoreCrypto in
 * inMemoryStorage or private SharedPreferences. loadSession reads back the same keys, and
 * refreshTokenIfNeeded renews expired sessions. Any rejection or thrown error ends in logout,
 * which wipes cached, pending and stored data. The pending verifier and state are set when an
 * authorization URL is built, and they must exist before the redirect is handled.
 */
package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.Context
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager

/**
 * Central Facade and Session Manager for SL-DMS Citizen OAuth/PKCE Authentication.
 */
object AuthManager {
    /**
     * Transport for every HTTP call here, including those delegated to CitizenProfileClient. It is
     * read on each call, so replacing it changes all later requests.
     */
    @Volatile
    var httpTransport: AuthHttpTransport = DefaultAuthHttpTransport
    /**
     * When non-null, saveSession, loadSession and logout use this map instead of
     * SharedPreferences. Save writes string values here and returns without touching preferences,
     * load parses numbers and booleans back out of strings, and logout clears the map.
     */
    @Volatile var inMemoryStorage: MutableMap<String, String>? = null
    /**
     * Session cache that saveSession and loadSession fill and logout clears. loadSession
     * re-validates it on every read and logs out if it no longer passes isValidSessionRecord.
     */
    @Volatile private var activeSession: CitizenSession? = null

    /**
     * Returns the cached session as it is, without loading from storage or re-validating. Use
     * loadSession when storage or validity matters.
     */
    val currentSession: CitizenSession?
        get() = activeSession

    /**
     * Preference file that holds the session keys below. logout clears the whole file.
     */
    private const val PREFS_NAME = "sldms_auth_secure_prefs"
    /**
     * The two token keys hold AuthKeystoreCrypto ciphertext, never the raw token. An empty refresh
     * entry means the session has no refresh token.
     */
    private const val KEY_ACCESS_TOKEN_ENC = "auth_access_token_enc"
    private const val KEY_REFRESH_TOKEN_ENC = "auth_refresh_token_enc"
    /**
     * Absolute expiry in Unix seconds. It is stored as a decimal string in inMemoryStorage and as
     * a long in preferences.
     */
    private const val KEY_EXPIRES_AT_UNIX = "auth_expires_at_unix"
    private const val KEY_USER_ID = "auth_user_id"
    private const val KEY_USERNAME = "auth_username"
    private const val KEY_DISPLAY_NAME = "auth_display_name"
    private const val KEY_EMAIL = "auth_email"
    private const val KEY_ROLE = "auth_role"
    /**
     * loadSession rebuilds a CitizenProfile only when this status key is present, so the other
     * profile keys are ignored once it is removed.
     */
    private const val KEY_CITIZEN_STATUS = "auth_citizen_status"
    private const val KEY_PHONE_E164 = "auth_phone_e164"
    private const val KEY_PHONE_VERIFIED = "auth_phone_verified"
    private const val KEY_HOME_GN = "auth_home_gn"
    private const val KEY_NIC_MASKED = "auth_nic_masked"
    private const val KEY_NAME_ON_NIC = "auth_name_on_nic"
    private const val KEY_DOB = ""
    /**
     * Missing reputation values load as 50 and 0.5.
     */
    private const val KEY_REP_SCORE = "auth_rep_score"
    private const val KEY_REP_CONFIDENCE = "auth_rep_conf"
    /**
     * Roles are stored comma-joined, so a role that itself contains a comma would come back split
     * in two on load.
     */
    private const val KEY_ROLES = "auth_roles"
    private const val KEY_AUTHZ_SOURCE = "auth_authz_source"

    const val DEFAULT_REDIRECT_URI = ""
    const val DEFAULT_GOOGLE_WEB_CLIENT_ID = ""
    const val DEFAULT_GOOGLE_ANDROID_CLIENT_ID = ""
    const val GOOGLE_LOOPBACK_REDIRECT_URI = "http://127.0.0.1:8180/realms/sldms/broker/google/endpoint"
    const val GOOGLE_LOOPBACK_PORT = 8180
    /**
     * Seconds taken off the expiry in isTokenExpired, so a token counts as expired slightly before
     * the server's deadline.
     */
    const val DEFAULT_CLOCK_SKEW_SECONDS = 30L

    fun sanitizeGoogleClientId(raw: String?): String {
        val value = raw?.trim().orEmpty()
        // A null or whitespace-only value falls back to the built-in web client id.
        if (value.isBlank()) return DEFAULT_GOOGLE_WEB_CLIENT_ID
        if (value.startsWith("", ignoreCase = true)) return DEFAULT_GOOGLE_WEB_CLIENT_ID
        // Only ids ending in the Google client suffix are kept; any other value also falls back to
        // the default.
        if (!value.endsWith(".apps.googleusercontent.com", ignoreCase = true)) return DEFAULT_GOOGLE_WEB_CLIENT_ID
        return value
    }

    fun sanitizeGoogleRedirectUri(raw: String?): String {
        val value = raw?.trim().orEmpty()
        // Null or blank input falls back to the loopback redirect on port 8180, the one
        // startGoogleLoopbackSignIn listens on.
        if (value.isBlank()) return GOOGLE_LOOPBACK_REDIRECT_URI
        if (value.startsWith("", ignoreCase = true)) return GOOGLE_LOOPBACK_REDIRECT_URI
        return value
    }

    fun generatePKCE(): PKCEPair {
        // 32 random bytes encode to a 43-character unpadded base64url verifier, which meets PKCE's
        // minimum verifier length.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val digest = MessageDigest.getInstance("SHA-256")
        // The challenge is the unpadded base64url SHA-256 digest of the verifier's ASCII bytes.
        // loginWithPKCE repeats this computation for an override verifier, so the two must stay in
        // step.
        val hash = digest.digest(verifier.toByteArray(StandardCharsets.US_ASCII))
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
        return PKCEPair(verifier = verifier, challenge = challenge, method = "")
    }

    /**
     * Compares the expiry, minus the skew, with wall-clock seconds. Example: with expiresAtUnix
     * 1000 and skew 30, the session counts as expired from now = 970 on, since 1000 - 30 <= 970.
     * An expiry of 0 is always expired.
     */
    fun isTokenExpired(session: CitizenSession, clockSkewSec: Long = DEFAULT_CLOCK_SKEW_SECONDS): Boolean {
        val nowSec = System.currentTimeMillis() / 1000
        return session.expiresAtUnix - clockSkewSec <= nowSec
    }

    /**
     * Derives the role string that later feeds resolveSessionCitizenStatus and AuthSessionManager.
     * Priority order: the first verified professional profile with a non-blank kind, then the
     * first hit in a fixed field-role list, then the profile status, then citizen role claims, and
     * otherwise "guest (offline)".
     */
    fun resolveRole(profile: CitizenProfile?, rawRoles: List<String>): String {
        // Roles are compared trimmed and lowercased, so " Admin " matches "admin".
        val roles = rawRoles.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }

        // Only the first verified professional profile is examined. If its kind is blank, later
        // verified profiles are not tried and resolution moves on to field roles.
        val verifiedProfessional = profile?.professionalProfiles?.firstOrNull {
            it.status.equals("verified", ignoreCase = true)
        }
        if (verifiedProfessional != null && verifiedProfessional.kind.isNotBlank()) {
            // Example: a verified profile with kind "Medic" yields "responder (medic)".
            return "responder (${verifiedProfessional.kind.lowercase(Locale.US)})"
        }

        // Priority follows this list's order, not the order of the claims. A user holding both
        // "officer" and "admin" resolves to "admin".
        val fieldRole = listOf(
            "platform_owner", "admin",
            "disaster_officer", "gn_officer", "grama_niladhari", "district_officer",
            "field_responder", "field_officer", "duty_officer", "responder", "tri_forces", "police",
            "shelter_manager", "operator", "officer",
        ).firstOrNull { it in roles }
        if (fieldRole != null) return fieldRole

        // Status is lowercased but not trimmed, so " verified" falls through to the else branch.
        return when (profile?.status?.lowercase(Locale.US)) {
            "verified" -> "citizen (verified)"
            "pending_gn" -> "citizen (pending GN review)"
            "rejected" -> "citizen (verification rejected)"
            "suspended" -> "citizen (suspended)"
            "unverified" -> "citizen (unverified)"
            else -> when {
                // A profile with an unrecognised status and a non-blank userId counts as
                // unverified before any citizen role claim is consulted. Role claims therefore
                // decide only when the profile is null or its userId is blank.
                profile != null && profile.userId.isNotBlank() -> "citizen (unverified)"
                "citizen_verified" in roles -> "citizen (verified)"
                "citizen_pending" in roles -> "citizen (pending GN review)"
                "citizen" in roles || "citizen_unverified" in roles || "citizen_session" in roles ->
                    "citizen (unverified)"
                else -> "guest (offline)"
            }
        }
    }

    /**
     * Recovers a raw citizen status for AuthSessionManager. It uses the non-blank profile status
     * when there is one, otherwise it infers the status from the role string that resolveRole
     * produced.
     */
    private fun resolveSessionCitizenStatus(session: CitizenSession): String {
        session.profile?.status?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val fromRole = session.role.trim().lowercase(Locale.US)
        return when {
            // "unverified" is tested first because roles such as "citizen (unverified)" must not
            // be read as another state. Responder and field roles contain none of these words and
            // end as "unverified".
            fromRole.contains("unverified") -> "unverified"
            fromRole.contains("pending") -> "pending_gn"
            fromRole.contains("rejected") -> "rejected"
            fromRole.contains("suspended") -> "suspended"
            fromRole == "citizen_verified" || fromRole == "citizen (verified)" -> "verified"
            else -> "unverified"
        }
    }

    /**
     * Runs the shared claim check in AuthSessionManager. isGnVerified is true only when the
     * resolved status equals "verified", ignoring case.
     */
    private fun isValidSessionRecord(session: CitizenSession): Boolean {
        val status = resolveSessionCitizenStatus(session)
        return AuthSessionManager.isValidSessionClaims(
            userId = session.userId,
            role = session.role,
            accessToken = session.accessToken,
            citizenStatus = status,
            isGnVerified = status.equals("verified", ignoreCase = true),
            roles = session.roles,
        )
    }

    /**
     * Pushes the session into AuthSessionManager and reports whether it ended up non-guest. An
     * invalid record instead logs AuthSessionManager out and returns false.
     */
    private fun syncSessionManager(session: CitizenSession): Boolean {
        if (!isValidSessionRecord(session)) {
            AuthSessionManager.logout()
            return false
        }
        val status = resolveSessionCitizenStatus(session)
        val verified = status.equals("verified", ignoreCase = true)
        // A blank home GN code is passed as null rather than as a blank string.
        val homeGn = session.profile?.homeGnPcode?.takeIf { it.isNotBlank() }
        // Display name falls back to the username and then to "Citizen", so AuthSessionManager
        // never receives a blank one.
        AuthSessionManager.setAuthenticated(
            userId = session.userId,
            displayName = session.displayName.ifBlank { session.username.ifBlank { "Citizen" } },
            email = session.email,
            role = session.role,
            isGnVerified = verified,
            gnPcode = homeGn,
            citizenStatus = status,
            authzSource = session.authzSource,
            accessToken = session.accessToken,
            roles = session.roles,
        )
        // Returns AuthSessionManager's own verdict after setAuthenticated, so its policy can still
        // demote the session to guest.
        return !AuthSessionManager.isGuest()
    }

    /**
     * Validates, caches and persists a session. A rejected session triggers a full logout and
     * switches officer mode off instead of being stored. This method holds the AuthManager
     * monitor, which it shares with loadSession and logout; the nested logout call re-enters that
     * monitor.
     */
    @Synchronized
    fun saveSession(context: Context?, session: CitizenSession) {
        if (!syncSessionManager(session)) {
            logout(context)
            OfficerManager.setOfficerModeActive(context, false)
            return
        }
        // Officer mode is switched off whenever the accepted session has no field role, so an
        // earlier officer sign-in does not carry over.
        if (!AuthSessionManager.hasFieldRole()) {
            OfficerManager.setOfficerModeActive(context, false)
        }
        // The session is cached before it is persisted, so currentSession shows it even when there
        // is no storage at all (null context and no in-memory map).
        activeSession = session
        val encAccess = AuthKeystoreCrypto.encrypt(session.accessToken)
        // A null refresh token is stored as an empty entry, which loadSession reads back as null.
        val encRefresh = session.refreshToken?.let { AuthKeystoreCrypto.encrypt(it) } ?: ""

        // The in-memory store takes precedence. It is written and the method returns, leaving
        // SharedPreferences untouched in that mode.
        inMemoryStorage?.let { store ->
            store[KEY_ACCESS_TOKEN_ENC] = encAccess
            store[KEY_REFRESH_TOKEN_ENC] = encRefresh
            store[KEY_EXPIRES_AT_UNIX] = session.expiresAtUnix.toString()
            store[KEY_USER_ID] = session.userId
            store[KEY_USERNAME] = session.username
            store[KEY_DISPLAY_NAME] = session.displayName
            store[KEY_EMAIL] = session.email
            store[KEY_ROLE] = session.role
            store[KEY_ROLES] = session.roles.joinToString(",")
            store[KEY_AUTHZ_SOURCE] = session.authzSource

            val profile = session.profile
            if (profile != null) {
                store[KEY_CITIZEN_STATUS] = profile.status
                store[KEY_PHONE_E164] = profile.phoneE164
                store[KEY_PHONE_VERIFIED] = profile.phoneVerified.toString()
                store[KEY_HOME_GN] = profile.homeGnPcode
                store[KEY_NIC_MASKED] = profile.nicNumberMasked
                store[KEY_NAME_ON_NIC] = profile.nameOnNIC
                store[KEY_DOB] = profile.dob
                store[KEY_REP_SCORE] = profile.reputationScore.toString()
                store[KEY_REP_CONFIDENCE] = profile.reputationConfidence.toString()
            } else {
                // Without a profile, only the status and home GN keys are removed. The other
                // profile keys stay but are ignored on load, because the status key decides
                // whether a profile is rebuilt.
                store.remove(KEY_CITIZEN_STATUS)
                store.remove(KEY_HOME_GN)
            }
            return
        }

        // Without a context and without the in-memory map, the session lives only in activeSession
        // and AuthSessionManager.
        if (context == null) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putString(KEY_ACCESS_TOKEN_ENC, encAccess)
            .putString(KEY_REFRESH_TOKEN_ENC, encRefresh)
            .putLong(KEY_EXPIRES_AT_UNIX, session.expiresAtUnix)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_DISPLAY_NAME, session.displayName)
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_ROLE, session.role)
            .putString(KEY_ROLES, session.roles.joinToString(","))
            .putString(KEY_AUTHZ_SOURCE, session.authzSource)

        // Reputation confidence is stored as a float, so the double loaded back can differ
        // slightly from the one saved.
        session.profile?.let { p ->
            editor
                .putString(KEY_CITIZEN_STATUS, p.status)
                .putString(KEY_PHONE_E164, p.phoneE164)
                .putBoolean(KEY_PHONE_VERIFIED, p.phoneVerified)
                .putString(KEY_HOME_GN, p.homeGnPcode)
                .putString(KEY_NIC_MASKED, p.nicNumberMasked)
                .putString(KEY_NAME_ON_NIC, p.nameOnNIC)
                .putString(KEY_DOB, p.dob)
                .putInt(KEY_REP_SCORE, p.reputationScore)
                .putFloat(KEY_REP_CONFIDENCE, p.reputationConfidence.toFloat())
        } ?: run {
            editor.remove(KEY_CITIZEN_STATUS).remove(KEY_HOME_GN)
        }
        // apply() writes asynchronously. The cache is already set, so later reads in this process
        // do not depend on the write having finished.
        editor.apply()
    }

    /**
     * Returns the cached session if it still validates. Otherwise it rebuilds one from
     * inMemoryStorage or SharedPreferences, re-syncs AuthSessionManager and caches it. Stored data
     * that cannot be used (a token that will not decrypt or decrypts blank, or failed claims) is
     * wiped through logout. An empty store simply yields null.
     */
    @Synchronized
    fun loadSession(context: Context?): CitizenSession? {
        activeSession?.let {
            if (!isValidSessionRecord(it)) {
                logout(context)
                return null
            }
            return it
        }
        // Records whether anything was stored, so that a broken record is wiped while a
        // never-signed-in state skips the logout.
        var hadStoredData = false

        val store = inMemoryStorage
        val loaded: CitizenSession? = if (store != null) run {
            hadStoredData = store.isNotEmpty()
            // Without an encrypted access token nothing else is read. The result is null, and if
            // the map held any entries, logout wipes them.
            val encAccess = store[KEY_ACCESS_TOKEN_ENC] ?: return@run null
            val accessToken = AuthKeystoreCrypto.decrypt(encAccess)
            // A token that decrypts to blank is treated the same as a missing one.
            if (accessToken.isBlank()) return@run null

            val encRefresh = store[KEY_REFRESH_TOKEN_ENC] ?: ""
            val refreshToken = if (encRefresh.isNotBlank()) AuthKeystoreCrypto.decrypt(encRefresh) else null

            val expiresAtUnix = store[KEY_EXPIRES_AT_UNIX]?.toLongOrNull() ?: 0L
            val userId = store[KEY_USER_ID] ?: ""
            val username = store[KEY_USERNAME] ?: ""
            val displayName = store[KEY_DISPLAY_NAME] ?: ""
            val email = store[KEY_EMAIL] ?: ""
            // A missing role defaults to "guest", and a missing or blank authz source defaults to
            // "pending_dms_broker". The preferences path uses the same defaults.
            val role = store[KEY_ROLE] ?: "guest"
            // Reverses the comma join from saveSession and drops blank pieces, so an empty entry
            // gives an empty list.
            val roles = (store[KEY_ROLES] ?: "").split(",").map { it.trim() }.filter { it.isNotBlank() }
            val authzSource = store[KEY_AUTHZ_SOURCE]?.takeIf { it.isNotBlank() } ?: "pending_dms_broker"

            // The presence of the status key, not its value, decides whether a profile exists. A
            // profile rebuilt here takes the session's userId.
            val profile = if (store.containsKey(KEY_CITIZEN_STATUS)) {
                CitizenProfile(
                    userId = userId,
                    status = store[KEY_CITIZEN_STATUS] ?: "unverified",
                    phoneE164 = store[KEY_PHONE_E164] ?: "",
                    phoneVerified = store[KEY_PHONE_VERIFIED]?.toBoolean() ?: false,
                    homeGnPcode = store[KEY_HOME_GN] ?: "",
                    nicNumberMasked = store[KEY_NIC_MASKED] ?: "",
                    nameOnNIC = store[KEY_NAME_ON_NIC] ?: "",
                    dob = store[KEY_DOB] ?: "",
                    reputationScore = store[KEY_REP_SCORE]?.toIntOrNull() ?: 50,
                    reputationConfidence = store[KEY_REP_CONFIDENCE]?.toDoubleOrNull() ?: 0.5,
                )
            } else {
                null
            }

            CitizenSession(
                userId = userId,
                username = username,
                displayName = displayName,
                email = email,
                role = role,
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAtUnix = expiresAtUnix,
                profile = profile,
                roles = roles,
                authzSource = authzSource,
            )
        } else run {
            // With neither a context nor an in-memory map there is nothing to read, so the method
            // returns null without logging out.
            if (context == null) return null
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Any one of these three keys counts as stored data, so even a partial record left
            // behind triggers the cleanup below.
            hadStoredData = prefs.contains(KEY_ACCESS_TOKEN_ENC) || prefs.contains(KEY_USER_ID) || prefs.contains(KEY_ROLE)
            val encAccess = prefs.getString(KEY_ACCESS_TOKEN_ENC, null) ?: return@run null
            val accessToken = AuthKeystoreCrypto.decrypt(encAccess)
            if (accessToken.isBlank()) return@run null

            val encRefresh = prefs.getString(KEY_REFRESH_TOKEN_ENC, "") ?: ""
            val refreshToken = if (encRefresh.isNotBlank()) AuthKeystoreCrypto.decrypt(encRefresh) else null

            // A missing expiry reads as 0, which isTokenExpired always treats as expired, so a
            // refresh follows.
            val expiresAtUnix = prefs.getLong(KEY_EXPIRES_AT_UNIX, 0L)
            val userId = prefs.getString(KEY_USER_ID, "") ?: ""
            val username = prefs.getString(KEY_USERNAME, "") ?: ""
            val displayName = prefs.getString(KEY_DISPLAY_NAME, "") ?: ""
            val email = prefs.getString(KEY_EMAIL, "") ?: ""
            val role = prefs.getString(KEY_ROLE, "guest") ?: "guest"
            val roles = (prefs.getString(KEY_ROLES, "") ?: "").split(",").map { it.trim() }.filter { it.isNotBlank() }
            val authzSource = prefs.getString(KEY_AUTHZ_SOURCE, null)?.takeIf { it.isNotBlank() } ?: "pending_dms_broker"

            // On this path a null status means the key is absent, and no profile is built.
            val status = prefs.getString(KEY_CITIZEN_STATUS, null)
            val profile = if (status != null) {
                CitizenProfile(
                    userId = userId,
                    status = status,
                    phoneE164 = prefs.getString(KEY_PHONE_E164, "") ?: "",
                    phoneVerified = prefs.getBoolean(KEY_PHONE_VERIFIED, false),
                    homeGnPcode = prefs.getString(KEY_HOME_GN, "") ?: "",
                    nicNumberMasked = prefs.getString(KEY_NIC_MASKED, "") ?: "",
                    nameOnNIC = prefs.getString(KEY_NAME_ON_NIC, "") ?: "",
                    dob = prefs.getString(KEY_DOB, "") ?: "",
                    reputationScore = prefs.getInt(KEY_REP_SCORE, 50),
                    reputationConfidence = prefs.getFloat(KEY_REP_CONFIDENCE, 0.5f).toDouble(),
                )
            } else {
                null
            }

            CitizenSession(
                userId = userId,
                username = username,
                displayName = displayName,
                email = email,
                role = role,
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAtUnix = expiresAtUnix,
                profile = profile,
                roles = roles,
                authzSource = authzSource,
            )
        }
        // Only data that existed but could not be turned into a session triggers logout.
        if (loaded == null) {
            if (hadStoredData) logout(context)
            return null
        }
        // Claims are re-checked on every load, so a policy change in AuthSessionManager can reject
        // a stored session; the rejection also clears it from storage.
        if (!syncSessionManager(loaded)) {
            logout(context)
            return null
        }
        activeSession = loaded
        return loaded
    }

    /**
     * Clears the cache, the pending OAuth verifier and state, the in-memory store, the user's
     * onboarding draft and AuthSessionManager. With a context it also clears the session and
     * onboarding preference files; with a null context only in-memory state is cleared.
     * pendingOAuthNodeUrl is left as it is.
     */
    @Synchronized
    fun logout(context: Context?) {
        // The user id is captured before the cache is cleared, because it is needed to find the
        // onboarding draft.
        val userId = activeSession?.userId
        activeSession = null
        pendingOAuthVerifier = null
        pendingOAuthState = null
        inMemoryStorage?.clear()
        if (!userId.isNullOrBlank()) {
            OnboardingManager.clearDraft(context, userId)
        }
        AuthSessionManager.logout()
        if (context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
            context.getSharedPreferences("sldms_onboarding_secure_prefs", Context.MODE_PRIVATE).edit().clear().apply()
            context.getSharedPreferences("", Context.MODE_PRIVATE).edit().remove("onboarding_complete").apply()
        }
    }

    /**
     * Gives (userId, role) for tagging reports, or (null, "guest") when no valid session loads.
     * Because it calls loadSession, it can log out as a side effect.
     */
    fun getEffectiveReporter(context: Context?): Pair<String?, String> {
        val s = loadSession(context)
        if (s == null || s.userId.isBlank()) {
            return Pair(null, "guest")
        }
        return Pair(s.userId, s.role)
    }

    /**
     * Shared tail of the PKCE and code-exchange flows: it parses the token response, asks the
     * server for the user and the citizen profile, and builds a session without saving it. Checks
     * run in order: JSON, status, access token, user id, role allowlist, citizen status, then the
     * final claim check. Each rejection calls logout(null) and switches officer mode off, so only
     * in-memory state is cleared here.
     */
    private fun completeOAuthTokenSession(
        cleanUrl: String,
        resp: String,
        defaultRefreshToken: String?,
        defaultExpiresInSec: Long,
        timeoutMs: Int = 10000,
        usernameOverride: String? = null,
    ): Result<CitizenSession> {
        val tokenRoot = runCatching {
            JsonAst.JsonParser.parseStrictObject(resp)
        }.getOrElse { e ->
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            return Result.failure(SecurityException("Malformed token JSON response: ${e.message}"))
        }

        val tokRespStatus = tokenRoot.getString("status")?.trim()?.lowercase(Locale.US).orEmpty()
        // A status is rejected only when the key exists and its lowercased value is in
        // REJECTED_AUTH_STATUSES. A missing status passes.
        if (tokenRoot.map.containsKey("status") && tokRespStatus in AuthSessionManager.REJECTED_AUTH_STATUSES) {
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            return Result.failure(SecurityException("Rejected auth status in token response: $tokRespStatus"))
        }

        val accessToken = tokenRoot.getString("access_token")?.trim().orEmpty()
        // Blank tokens, and tokens AuthSessionManager flags as synthetic, are refused before any
        // request is made with them.
        if (accessToken.isBlank() || AuthSessionManager.isSyntheticToken(accessToken)) {
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            return Result.failure(SecurityException("Missing or synthetic access_token in token response"))
        }

        // A blank or absent refresh_token falls back to the caller's default, which both callers
        // set to their PKCE verifier.
        val refreshToken = tokenRoot.getString("refresh_token")?.trim().orEmpty().ifBlank { defaultRefreshToken }
        // expires_in is read as a double and truncated, so 59.9 becomes 59; when absent, the
        // caller's default applies (300 s for PKCE, 3600 s for code exchange). Example: now 1000
        // with expires_in 300 gives expiresAtUnix 1300.
        val expiresIn = tokenRoot.getDouble("expires_in")?.toLong() ?: defaultExpiresInSec
        val expiresAtUnix = (System.currentTimeMillis() / 1000) + expiresIn

        // The user id comes from the /me answer, not from the token response.
        val me = fetchMe(cleanUrl, accessToken, timeoutMs)
        val userId = me.userId.trim()
        if (userId.isBlank()) {
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            return Result.failure(SecurityException("Missing verified user_id from Core DMS /api/v1/me"))
        }
        val normalizedRoles = me.roles.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }
        // Every normalized role must be on the allowlist. An empty role list passes this check.
        if (normalizedRoles.any { it !in AuthSessionManager.RAW_CORE_AUTH_ROLES }) {
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            return Result.failure(SecurityException("Unallowlisted role claim from /api/v1/me"))
        }

        val profile = fetchCitizenProfile(cleanUrl, accessToken, timeoutMs, userId)
        val citizenStatus = profile?.status?.trim()?.lowercase(Locale.US)
        // A null profile or a null status skips this check; only a present status outside the
        // allowlist is refused.
        if (citizenStatus != null && citizenStatus !in AuthSessionManager.ALLOWED_SESSION_CITIZEN_STATUSES) {
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            return Result.failure(
                SecurityException("Rejected citizen status in /api/v1/me/citizen: $citizenStatus"),
            )
        }
        // resolveRole receives the raw /me roles and normalizes them itself, while the session
        // stores normalizedRoles.
        val role = resolveRole(profile, me.roles)
        // Username prefers the override, then the /me email, then the user id. Display name
        // prefers the /me value, then the override, then "Citizen".
        val username = usernameOverride?.trim()?.takeIf { it.isNotBlank() }
            ?: me.email.ifBlank { userId }
        val displayName = me.displayName.trim().ifBlank {
            usernameOverride?.trim()?.takeIf { it.isNotBlank() } ?: "Citizen"
        }
        val session = CitizenSession(
            userId = userId,
            username = username,
            displayName = displayName,
            email = me.email,
            role = role,
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtUnix = expiresAtUnix,
            profile = profile,
            roles = normalizedRoles,
        )
        // This final check uses the same rules saveSession applies, so a session returned here
        // normally also passes storage.
        if (!isValidSessionRecord(session)) {
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            return Result.failure(
                SecurityException("Invalid or unauthenticated session claims resolved"),
            )
        }
        return Result.success(session)
    }

    /**
     * Pending PKCE verifier and state. The URL builders and startEdgeBrokeredSignIn set them,
     * restorePendingOAuth restores them, handleOAuthRedirect and the loopback flow consume them,
     * and logout clears them.
     */
    @Volatile var pendingOAuthVerifier: String? = null
    @Volatile var pendingOAuthState: String? = null

    /**
     * Gets tokens with a single POST of the username and PKCE values, then completes the session
     * through completeOAuthTokenSession. The session is returned, not saved. A verifierOverride
     * replaces the random verifier, which is how refreshTokenIfNeeded replays a stored value.
     */
    fun loginWithPKCE(dmsUrl: String, username: String, timeoutMs: Int = 10000, verifierOverride: String? = null): Result<CitizenSession> {
        return try {
            val pkce = generatePKCE()
            val verifier = verifierOverride ?: pkce.verifier
            // For an override, the challenge is recomputed with the same SHA-256 and base64url
            // steps as generatePKCE, so the pair stays consistent.
            val challenge = if (verifierOverride != null) {
                val digest = MessageDigest.getInstance("SHA-256")
                val hash = digest.digest(verifier.toByteArray(StandardCharsets.US_ASCII))
                Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
            } else {
                pkce.challenge
            }

            val cleanUrl = dmsUrl.trimEnd(*charArrayOf())
            val endpoint = "$cleanUrl/api/v1/auth/pkce/token"

            val payload = buildJson(
                "username" to username,
                "client_id" to "",
                "code_verifier" to verifier,
                "code_challenge" to challenge,
                "code_challenge_method" to ""
            )

            val (status, resp) = httpTransport.execute(
                "POST",
                endpoint,
                mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                payload,
                timeoutMs
            )

            // Any non-2xx status fails, with the response body in the message, and logs out.
            if (status !in 200..299) {
                logout(null)
                OfficerManager.setOfficerModeActive(null, false)
                return Result.failure(SecurityException("PKCE exchange failed (HTTP $status): $resp"))
            }

            // The verifier is passed as the default refresh token, and 300 seconds as the default
            // lifetime, for when the response omits them.
            completeOAuthTokenSession(
                cleanUrl = cleanUrl,
                resp = resp,
                defaultRefreshToken = verifier,
                defaultExpiresInSec = 300L,
                timeoutMs = timeoutMs,
                usernameOverride = username,
            )
        } catch (e: Throwable) {
            // Any thrown error, from the transport or from JSON parsing, becomes a failed Result
            // after logout, so callers never see an exception.
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            Result.failure(e)
        }
    }

    /**
     * Builds the browser authorization URL for the sldms realm. As a side effect it stores the
     * pair's verifier and the state in the pending fields, so the most recently built URL wins.
     */
    fun buildOAuthAuthorizationUrl(
        dmsUrl: String,
        idpHint: String? = null,
        redirectUri: String = "",
        stateOverride: String? = null,
        pkcePair: PKCEPair = generatePKCE(),
    ): Pair<String, PKCEPair> {
        val cleanUrl = dmsUrl.trimEnd(*charArrayOf())
        val endpoint = "$cleanUrl/auth/realms/sldms/protocol/openid-connect/auth"
        // The default state is a random UUID with its dashes removed, which leaves 32 hex
        // characters.
        val state = stateOverride ?: java.util.UUID.randomUUID().toString().replace("-", "")
        val pkce = pkcePair
        pendingOAuthVerifier = pkce.verifier
        pendingOAuthState = state

        val sb = StringBuilder(endpoint)
        sb.append("?client_id=sldms-mobile")
        sb.append("&response_type=code")
        sb.append("&redirect_uri=").append(java.net.URLEncoder.encode(redirectUri, "UTF-8"))
        sb.append("&scope=").append(java.net.URLEncoder.encode("openid profile email", "UTF-8"))
        // The challenge is appended without URL encoding, since base64url output contains only
        // characters that are already safe in a query.
        sb.append("&code_challenge=").append(pkce.challenge)
        sb.append("&code_challenge_method=").append(pkce.method)
        sb.append("&state=").append(state)
        if (!idpHint.isNullOrBlank()) {
            sb.append("").append(java.net.URLEncoder.encode(idpHint.trim().lowercase(Locale.US), "UTF-8"))
        }
        return Pair(sb.toString(), pkce)
    }

    /**
     * Redeems an authorization code at the realm token endpoint with a form-encoded body, then
     * completes the session. Like loginWithPKCE, it returns the session rather than saving it.
     */
    fun exchangeAuthorizationCode(
        dmsUrl: String,
        code: String,
        verifier: String,
        redirectUri: String = "",
        timeoutMs: Int = 10000
    ): Result<CitizenSession> {
        return try {
            val cleanUrl = dmsUrl.trimEnd(*charArrayOf())
            val endpoint = "$cleanUrl/auth/realms/sldms/protocol/openid-connect/token"

            // Each value is URL-encoded because the body is sent as
            // application/x-www-form-urlencoded.
            val params = "grant_type=authorization_code" +
                    "&client_id=sldms-mobile" +
                    "&code=${java.net.URLEncoder.encode(code, "UTF-8")}" +
                    "&code_verifier=${java.net.URLEncoder.encode(verifier, "UTF-8")}" +
                    "&redirect_uri=${java.net.URLEncoder.encode(redirectUri, "UTF-8")}"

            val headers = mapOf("Content-Type" to "application/x-www-form-urlencoded", "Accept" to "application/json")
            val (status, resp) = httpTransport.execute("POST", endpoint, headers, params, timeoutMs)

            if (status !in 200..299) {
                logout(null)
                OfficerManager.setOfficerModeActive(null, false)
                return Result.failure(SecurityException("OAuth code exchange failed (HTTP $status): $resp"))
            }

            // The verifier again serves as the default refresh token, here with a one-hour default
            // lifetime.
            completeOAuthTokenSession(
                cleanUrl = cleanUrl,
                resp = resp,
                defaultRefreshToken = verifier,
                defaultExpiresInSec = 3600L,
                timeoutMs = timeoutMs,
                usernameOverride = null,
            )
        } catch (e: Throwable) {
            logout(null)
            OfficerManager.setOfficerModeActive(null, false)
            Result.failure(e)
        }
    }

    /**
     * Completes a redirect that carries a code and state. It needs a pending or supplied verifier
     * and a matching pending state, exchanges the code, then saves the session. Failures before
     * the exchange return without logging out; failures in the exchange or the save do log out.
     */
    fun handleOAuthRedirect(context: Context?, uriString: String, dmsUrl: String, verifierOverride: String? = null): Result<CitizenSession> {
        val verifier = verifierOverride ?: pendingOAuthVerifier
        if (verifier.isNullOrBlank()) {
            return Result.failure(IllegalStateException("No pending OAuth verifier found for redirect"))
        }

        // The code is captured up to the next '&' or '#' and then URL-decoded. An error parameter
        // is reported only when no code is present.
        val codeMatch = Regex("[?&]code=([^&#]+)").find(uriString)
        val code = codeMatch?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }
        if (code.isNullOrBlank()) {
            val errMatch = Regex("[?&]error=([^&#]+)").find(uriString)
            val err = errMatch?.groupValues?.get(1) ?: "unknown_error"
            return Result.failure(Exception("OAuth authorization failed or cancelled: $err"))
        }

        val expectedState = pendingOAuthState
        if (expectedState.isNullOrBlank()) {
            return Result.failure(SecurityException("No pending OAuth state found for redirect"))
        }
        val stateMatch = Regex("[?&]state=([^&#]+)").find(uriString)
        val actualState = stateMatch?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }
        // The decoded state must equal the pending one exactly. A missing state parameter gives
        // null, which fails.
        if (actualState != expectedState) {
            return Result.failure(SecurityException("OAuth state mismatch: potential CSRF attack detected"))
        }

        val result = exchangeAuthorizationCode(dmsUrl, code, verifier)
        if (result.isSuccess) {
            val session = result.getOrThrow()
            // saveSession returns nothing, but rejection logs out and nulls activeSession; the
            // check below detects exactly that.
            saveSession(context, session)
            if (activeSession == null || AuthSessionManager.isGuest()) {
                logout(context)
                OfficerManager.setOfficerModeActive(context, false)
                pendingOAuthVerifier = null
                pendingOAuthState = null
                return Result.failure(SecurityException("OAuth session rejected by Core DMS claim policy"))
            }
            if (!AuthSessionManager.hasFieldRole()) {
                OfficerManager.setOfficerModeActive(context, false)
            }
            // Pending values are cleared only on success. On exchange failure, logout clears them
            // instead.
            pendingOAuthVerifier = null
            pendingOAuthState = null
        } else {
            logout(context)
            OfficerManager.setOfficerModeActive(context, false)
        }
        return result
    }

    /**
     * Fetch configured Google identity-broker values from the pinned swarm node.
     */
    fun fetchGoogleOAuthConfig(swarmUrl: String, timeoutMs: Int = 4000): Map<String, String> {
        val cleanUrl = swarmUrl.trimEnd(*charArrayOf())
        val endpoint = "$cleanUrl/api/v1/auth/google/config"
        // These defaults are returned whole on any non-2xx status or thrown error, so the caller
        // always gets all five keys.
        val defaults = mapOf(
            "web_client_id" to DEFAULT_GOOGLE_WEB_CLIENT_ID,
            "android_client_id" to DEFAULT_GOOGLE_ANDROID_CLIENT_ID,
            "redirect_uri" to GOOGLE_LOOPBACK_REDIRECT_URI,
            "auth_endpoint" to "https://accounts.google.com/o/oauth2/v2/auth",
            "token_endpoint" to "https://oauth2.googleapis.com/token",
        )
        return try {
            val (status, body) = httpTransport.execute(
                "GET",
                endpoint,
                mapOf("Accept" to "application/json"),
                null,
                timeoutMs,
            )
            if (status !in 200..299) {
                defaults
            } else {
                // The web id falls back to a generic "client_id" field, and the Android id falls
                // back to the web id. Both ids and the redirect pass through the sanitizers, while
                // the two endpoints are taken from the body unchecked.
                val rawWeb = extractJsonString(body, "web_client_id", extractJsonString(body, "client_id", ""))
                val rawAndroid = extractJsonString(body, "android_client_id", rawWeb)
                val rawRedirect = extractJsonString(body, "redirect_uri", GOOGLE_LOOPBACK_REDIRECT_URI)
                mapOf(
                    "web_client_id" to sanitizeGoogleClientId(rawWeb),
                    "android_client_id" to sanitizeGoogleClientId(rawAndroid),
                    "redirect_uri" to sanitizeGoogleRedirectUri(rawRedirect),
                    "auth_endpoint" to extractJsonString(body, "auth_endpoint", defaults["auth_endpoint"]!!),
                    "token_endpoint" to extractJsonString(body, "token_endpoint", defaults["token_endpoint"]!!),
                )
            }
        } catch (_: Throwable) {
            defaults
        }
    }

    /**
     * Builds a Google authorization URL directly, without the realm, after sanitizing the client
     * id and redirect. Like buildOAuthAuthorizationUrl, it stores the verifier and state in the
     * pending fields.
     */
    fun buildGoogleDirectOAuthUrl(
        clientId: String = DEFAULT_GOOGLE_WEB_CLIENT_ID,
        redirectUri: String = GOOGLE_LOOPBACK_REDIRECT_URI,
        authEndpoint: String = "https://accounts.google.com/o/oauth2/v2/auth",
        stateOverride: String? = null,
        pkcePair: PKCEPair = generatePKCE(),
    ): Pair<String, PKCEPair> {
        val cleanClientId = sanitizeGoogleClientId(clientId)
        val cleanRedirectUri = sanitizeGoogleRedirectUri(redirectUri)
        val state = stateOverride ?: java.util.UUID.randomUUID().toString().replace("-", "")
        val pkce = pkcePair
        pendingOAuthVerifier = pkce.verifier
        pendingOAuthState = state
        val sb = StringBuilder(authEndpoint)
        sb.append("?client_id=").append(java.net.URLEncoder.encode(cleanClientId, "UTF-8"))
        sb.append("&redirect_uri=").append(java.net.URLEncoder.encode(cleanRedirectUri, "UTF-8"))
        sb.append("&response_type=code")
        sb.append("&scope=").append(java.net.URLEncoder.encode("openid email profile", "UTF-8"))
        sb.append("&code_challenge=").append(pkce.challenge)
        sb.append("&code_challenge_method=").append(pkce.method)
        sb.append("&state=").append(state)
        // select_account makes Google show its account chooser even when only one account is
        // signed in.
        sb.append("&prompt=select_account")
        return Pair(sb.toString(), pkce)
    }

    /**
     * Failure path for node verification. Unlike completeOAuthTokenSession, it logs out with the
     * context, so stored preferences are wiped as well.
     */
    private fun failClosedVerify(context: Context?, reason: String): Result<CitizenSession> {
        logout(context)
        OfficerManager.setOfficerModeActive(context, false)
        return Result.failure(SecurityException(reason))
    }

    /**
     * Validates a node's verify response field by field, builds the session and saves it. Checks
     * run in order: JSON, access token, user id, citizen status, response status, roles type and
     * allowlist, single role, citizen_verified consistency, resolved role and the final claim
     * check, followed by saveSession's own check.
     */
    private fun parseAndSaveSwarmVerifySession(
        context: Context?,
        resp: String,
        refreshTokenHint: String?,
    ): Result<CitizenSession> {
        val root = runCatching {
            JsonAst.JsonParser.parseStrictObject(resp)
        }.getOrElse { e ->
            return failClosedVerify(context, "Malformed JSON in swarm verify response: ${e.message}")
        }

        val accessToken = root.getString("access_token")?.trim().orEmpty()
        val userId = root.getString("user_id")?.trim().orEmpty()
        val respStatus = root.getString("status")?.trim().orEmpty()
        val hasRawStatus = root.map.containsKey("status")
        val rawCitizenStatus = root.getString("citizen_status")?.trim().orEmpty()
        val hasCitizenStatus = root.map.containsKey("citizen_status")
        // An absent citizen_status is treated as "unverified". A present but blank one stays blank
        // and must itself pass the allowlist.
        val citizenStatus = if (hasCitizenStatus) rawCitizenStatus else "unverified"

        if (accessToken.isBlank() || AuthSessionManager.isSyntheticToken(accessToken)) {
            return failClosedVerify(context, "Missing or synthetic access_token in swarm verify response")
        }
        if (userId.isBlank()) {
            return failClosedVerify(context, "Missing or blank user_id in swarm verify response")
        }
        if (citizenStatus.lowercase(Locale.US) !in AuthSessionManager.ALLOWED_SIGNIN_CITIZEN_STATUSES) {
            return failClosedVerify(
                context,
                "Rejected or unallowlisted citizen_status in swarm verify response: $citizenStatus",
            )
        }
        // A present status must be a JSON string rather than a number or null, and its lowercased
        // value must be allowed.
        if (hasRawStatus &&
            (root.map["status"] !is JsonAst.JsonNode.StringNode ||
                respStatus.lowercase(Locale.US) !in AuthSessionManager.ALLOWED_SUBMISSION_STATUSES)
        ) {
            return failClosedVerify(context, "Revoked or invalid status in swarm verify response: $respStatus")
        }

        // A roles field, if present, must be an array containing only strings. Entries are trimmed
        // and lowercased, and blanks are dropped.
        val jsonRolesList = if (root.map.containsKey("roles")) {
            val rolesNode = root.map["roles"] as? JsonAst.JsonNode.ArrayNode
                ?: return failClosedVerify(context, "Invalid roles type in swarm verify response")
            if (rolesNode.list.any { it !is JsonAst.JsonNode.StringNode }) {
                return failClosedVerify(context, "Non-string entry in roles array")
            }
            rolesNode.list.map { (it as JsonAst.JsonNode.StringNode).value.trim().lowercase(Locale.US) }
                .filter { it.isNotBlank() }
        } else {
            emptyList()
        }
        val jsonRole = root.getString("role")?.trim()?.lowercase(Locale.US).orEmpty()
        // A present role field must be on the allowlist, even when it is blank.
        if (root.map.containsKey("role") && jsonRole !in AuthSessionManager.RAW_CORE_AUTH_ROLES) {
            return failClosedVerify(context, "Unallowlisted role claim in swarm verify response: $jsonRole")
        }
        // A present roles array is refused if it is empty after filtering or if any entry is
        // outside the allowlist.
        if (root.map.containsKey("roles") && (
                jsonRolesList.isEmpty() ||
                    jsonRolesList.any { it !in AuthSessionManager.RAW_CORE_AUTH_ROLES }
                )
        ) {
            return failClosedVerify(context, "Empty or unallowlisted role claim in swarm verify response")
        }

        // Roles from the array and the single role are merged without duplicates; with neither
        // present, the claim defaults to ["citizen"]. Example: roles ["citizen"] plus role
        // "citizen" gives ["citizen"].
        val claimedRoles = (jsonRolesList + listOfNotNull(jsonRole.ifBlank { null })).distinct().ifEmpty {
            listOf("citizen")
        }
        // Example: roles ["citizen_verified"] with citizen_status "pending_gn" is refused here.
        if (("citizen_verified" in claimedRoles || jsonRole == "citizen_verified") &&
            citizenStatus.lowercase(Locale.US) != "verified"
        ) {
            return failClosedVerify(
                context,
                "Contradictory citizen_verified role with citizen_status=$citizenStatus",
            )
        }

        // A missing expires_in defaults to one hour (3600 s) from now.
        val expiresIn = root.getDouble("expires_in")?.toLong() ?: 3600L
        val expiresAt = System.currentTimeMillis() / 1000 + expiresIn
        val email = root.getString("email")?.trim().orEmpty()
        // Display name falls back to the email and then to the user id, so it is never blank.
        val displayName = root.getString("display_name")?.trim().orEmpty().ifBlank {
            email.ifBlank { userId }
        }
        val homeGn = root.getString("home_gn_pcode")?.trim().orEmpty()
        val authzSource = root.getString("")?.trim().orEmpty().ifBlank { "pending_dms_broker" }

        // The profile is assembled from the response alone. nameOnNIC receives the display name,
        // and the remaining fields take the constructor defaults.
        val profile = CitizenProfile(
            userId = userId,
            status = citizenStatus,
            homeGnPcode = homeGn,
            nameOnNIC = displayName,
        )
        // Any role starting with "guest" is refused. With the non-blank userId checked above,
        // resolveRole returns at least "citizen (unverified)" for this profile.
        val role = resolveRole(profile, claimedRoles)
        if (role.isBlank() || role.startsWith("guest", ignoreCase = true)) {
            return failClosedVerify(context, "Unauthenticated role resolved from swarm verify response")
        }

        val session = CitizenSession(
            userId = userId,
            username = email.ifBlank { userId },
            displayName = displayName,
            email = email,
            role = role,
            accessToken = accessToken,
            refreshToken = refreshTokenHint,
            expiresAtUnix = expiresAt,
            profile = profile,
            roles = claimedRoles,
            authzSource = authzSource,
        )
        // The check runs before saving, so a refused session never reaches storage. saveSession
        // then re-checks through AuthSessionManager, and the result is confirmed below.
        if (!isValidSessionRecord(session)) {
            return failClosedVerify(context, "Session failed final Core claim validation")
        }
        saveSession(context, session)
        if (activeSession == null || AuthSessionManager.isGuest()) {
            return failClosedVerify(context, "Session failed final Core claim synchronization")
        }
        return Result.success(session)
    }

    /**
     * Sends a Google ID token to the node's verify endpoint and, on a 2xx reply, validates and
     * saves the session. The ID token itself becomes the session's refresh token.
     */
    fun verifyGoogleIdToken(
        context: Context?,
        swarmUrl: String,
        idToken: String,
        timeoutMs: Int = 10000,
    ): Result<CitizenSession> {
        return try {
            val cleanUrl = swarmUrl.trimEnd(*charArrayOf())
            val endpoint = "$cleanUrl/api/v1/auth/google/verify"
            val payload = JsonUtils.buildJson("id_token" to idToken)
            val (status, resp) = httpTransport.execute(
                "POST",
                endpoint,
                mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                payload,
                timeoutMs,
            )
            if (status !in 200..299) {
                return failClosedVerify(context, "Google ID token verification failed (HTTP $status): $resp")
            }
            parseAndSaveSwarmVerifySession(context, resp, refreshTokenHint = idToken)
        } catch (e: Throwable) {
            logout(context)
            OfficerManager.setOfficerModeActive(context, false)
            Result.failure(e)
        }
    }

    /**
     * Local OAuth callback fallback: this app receives Google's code at a loopback URL,
     * then sends that one-time code to the citizen's pinned node for verification.
     */
    fun exchangeGoogleAuthCodeWithSwarm(
        context: Context?,
        swarmUrl: String,
        code: String,
        codeVerifier: String,
        redirectUri: String = GOOGLE_LOOPBACK_REDIRECT_URI,
        timeoutMs: Int = 12000,
    ): Result<CitizenSession> {
        // The code verifier is sent with the code so the node can redeem it, and it is kept as the
        // session's refresh token.
        return try {
            val cleanUrl = swarmUrl.trimEnd(*charArrayOf())
            val endpoint = "$cleanUrl/api/v1/auth/google/verify"
            val payload = JsonUtils.buildJson(
                "code" to code,
                "code_verifier" to codeVerifier,
                "redirect_uri" to redirectUri,
            )
            val (status, resp) = httpTransport.execute(
                "POST",
                endpoint,
                mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                payload,
                timeoutMs,
            )
            if (status !in 200..299) {
                return failClosedVerify(context, "Google OAuth code exchange failed (HTTP $status): $resp")
            }
            parseAndSaveSwarmVerifySession(context, resp, refreshTokenHint = codeVerifier)
        } catch (e: Throwable) {
            logout(context)
            OfficerManager.setOfficerModeActive(context, false)
            Result.failure(e)
        }
    }

    // ── Edge-brokered Google sign-in ───────────────────────

    @Volatile
    var pendingOAuthNodeUrl: String? = null

    /**
     * Separate preference file that holds the edge-broker state, verifier, node and start time
     * until clearPendingOAuth runs.
     */
    private const val OAUTH_PREFS = "sldms_oauth_pending"

    /**
     * Hex of random bytes at two characters per byte, so 16 bytes give 32 characters and 32 bytes
     * give 64.
     */
    private fun randomHex(bytes: Int): String {
        val b = ByteArray(bytes)
        SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Start Google sign-in via the pinned node's edge broker
     * (node /api/v1/auth/google/start), returning to the app-link URL.
     */
    fun startEdgeBrokeredSignIn(activity: Activity, swarmUrl: String): Result<Unit> {
        // State and verifier are fresh random hex and replace any pending values left by earlier
        // flows.
        val node = swarmUrl.trimEnd(*charArrayOf())
        val state = randomHex(16)
        val verifier = randomHex(32)
        // Survive activity/process death during the browser round-trip.
        pendingOAuthState = state
        pendingOAuthVerifier = verifier
        pendingOAuthNodeUrl = node
        try {
            activity.getSharedPreferences(OAUTH_PREFS, Context.MODE_PRIVATE).edit()
                .putString("state", state)
                .putString("verifier", verifier)
                .putString("node", node)
                .putLong("", System.currentTimeMillis())
                .apply()
        } catch (_: Throwable) { /* best-effort persistence */ }
        // Only the state and the return URL go to the node; the verifier stays on the device.
        val returnUrl = appLinkReturnUrl(node)
        val url = "$node/api/v1/auth/google/start?redirect_uri=${java.net.URLEncoder.encode(returnUrl ?: "", "UTF-8")}&state=$state"
        // The pending values stay set even when no browser can be launched.
        return try {
            activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Derive this instance's own app-link return URL from the node URL by
     * prefixing the host with "app.".
     * Returns null when the node host can't be the platform app host (e.g. tests/offline).
     */
    fun appLinkReturnUrl(node: String): String? {
        // Only an https node whose host ends with the platform suffix qualifies. A host already
        // starting with "app." is kept; otherwise "app." is prefixed, so host n1 under the suffix
        // becomes app.n1 under it.
        val host = try { java.net.URI(node).host } catch (_: Throwable) { null } ?: return null
        if (!node.startsWith("https://") || !host.endsWith(".platform.example")) return null
        val appHost = if (host.startsWith("app.")) host else "app.$host"
        return "https://$appHost/app-auth/return"
    }

    /** After process death, restore in-flight OAuth state, verifier and node from disk.
     *  Returns the resolved node base, or null. Treat old pending sessions as expired. */
    fun restorePendingOAuth(context: Context?): String? {
        // Restoring happens only when no verifier is held in memory, so a live flow is never
        // overwritten. A failed read leaves the fields as they are.
        if (context != null && pendingOAuthVerifier.isNullOrBlank()) {
            try {
                val prefs = context.getSharedPreferences(OAUTH_PREFS, Context.MODE_PRIVATE)
                // The stored start time defaults to 0, so a missing entry gives an age far beyond
                // the window and nothing is restored.
                val age = System.currentTimeMillis() - prefs.getLong("", 0)
                // Pending data older than 900000 ms stays on disk but is not loaded.
                if (age < 15 * 60 * 1000) { // 15 minute window
                    pendingOAuthState = prefs.getString("state", null)
                    pendingOAuthVerifier = prefs.getString("verifier", null)
                    pendingOAuthNodeUrl = prefs.getString("node", null)
                }
            } catch (_: Throwable) { /* best-effort restore */ }
        }
        // Returns the in-memory node URL even when nothing was restored, so it can be a value left
        // over from an earlier start.
        return pendingOAuthNodeUrl
    }

    /**
     * Clears the node URL and the edge-broker preference file. pendingOAuthVerifier and
     * pendingOAuthState are left for logout or the flow handlers to clear.
     */
    fun clearPendingOAuth(context: Context?) {
        pendingOAuthNodeUrl = null
        if (context != null) {
            try { context.getSharedPreferences(OAUTH_PREFS, Context.MODE_PRIVATE).edit().clear().apply() }
            catch (_: Throwable) { }
        }
    }

    /**
     * Kept so that a new loopback attempt, or the error path, can close a server socket still
     * listening on the port.
     */
    @Volatile
    private var activeLoopbackSocket: java.net.ServerSocket? = null

    /**
     * Loopback flow:
     *  1) Start localhost callback server on port 8180
     *  2) Launch Google OAuth in the browser
     *  3) Receive Google auth code on loopback return URL
     *  4) Exchange code in pinned swarm node for citizen session JWT
     */
    fun startGoogleLoopbackSignIn(
        activity: Activity,
        swarmUrl: String,
        onResult: (Result<CitizenSession>) -> Unit,
    ) {
        // All network and socket work runs on this background thread; every onResult call and
        // intent launch is posted to the UI thread.
        Thread {
            try {
                // A server left from an earlier attempt is closed first, so the port can be bound
                // again.
                runCatching { activeLoopbackSocket?.close() }
                activeLoopbackSocket = null

                // The config fetch uses a short 2.5 s timeout and falls back to defaults. Only the
                // client id and auth endpoint come from it; the redirect is always the fixed
                // loopback URI.
                val d = fetchGoogleOAuthConfig(swarmUrl, timeoutMs = 2500)
                val clientId = sanitizeGoogleClientId(d["web_client_id"])
                val redirectUri = GOOGLE_LOOPBACK_REDIRECT_URI
                val authEndpoint = d["auth_endpoint"] ?: "https://accounts.google.com/o/oauth2/v2/auth"
                val (startUrl, pkce) = buildGoogleDirectOAuthUrl(
                    clientId = clientId,
                    redirectUri = redirectUri,
                    authEndpoint = authEndpoint,
                    pkcePair = generatePKCE(),
                )
                // State is copied right after buildGoogleDirectOAuthUrl sets it, so the later
                // comparison uses this attempt's value even if another flow changes the pending
                // fields.
                val expectedState = pendingOAuthState

                val server = java.net.ServerSocket()
                // reuseAddress lets the port be bound again shortly after a previous server has
                // closed.
                server.reuseAddress = true
                server.bind(java.net.InetSocketAddress(java.net.InetAddress.getByName(""), GOOGLE_LOOPBACK_PORT), 4)
                // accept() gives up after 180000 ms (3 minutes) without a connection. The timeout
                // exception reaches the outer catch and is reported as a failure.
                server.soTimeout = 180000
                activeLoopbackSocket = server

                activity.runOnUiThread {
                    try {
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(startUrl))
                        activity.startActivity(intent)
                    } catch (e: Throwable) {
                        runCatching { server.close() }
                        onResult(Result.failure(e))
                    }
                }

                var callbackCode: String? = null
                var callbackState: String? = null
                var callbackError: String? = null
                // Connections are served one at a time until one carries a code or an error. Other
                // requests get a page, and the loop waits for the next connection.
                while (!server.isClosed && callbackCode == null && callbackError == null) {
                    // Each connection has 5 seconds to send data before it is dropped.
                    server.accept().use { sock ->
                        sock.soTimeout = 5000
                        val reader = java.io.BufferedReader(
                            java.io.InputStreamReader(sock.getInputStream(), java.nio.charset.StandardCharsets.UTF_8),
                            8192,
                        )
                        // A connection that sends nothing (a browser's speculative one) is dropped.
                        val requestLine = try { reader.readLine().orEmpty() } catch (_: java.net.SocketTimeoutException) { return@use }
                        // The remaining header lines are read and discarded up to the blank line
                        // that ends them; any body is never read.
                        while (true) {
                            val line = reader.readLine() ?: break
                            if (line.isEmpty()) break
                        }

                        // The request target is the second space-separated token, so "GET
                        // /endpoint?code=a&state=b HTTP/1.1" gives "/endpoint?code=a&state=b".
                        val path = requestLine.split(" ").getOrNull(1).orEmpty()
                        // Ignore browser favicon probes.
                        if (path.startsWith("/favicon.ico")) {
                            val noContent = "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n"
                            sock.getOutputStream().write(noContent.toByteArray(java.nio.charset.StandardCharsets.UTF_8))
                            sock.getOutputStream().flush()
                            return@use
                        }

                        val q = path.indexOf('?')
                        val query = if (q >= 0) path.substring(q) else ""
                        // Values stop at '&', '#' or whitespace and are URL-decoded. Each request
                        // overwrites all three callback values.
                        val codeMatch = Regex("[?&]code=([^&#\\s]+)").find(query)
                        val stateMatch = Regex("[?&]state=([^&#\\s]+)").find(query)
                        val errorMatch = Regex("[?&]error=([^&#\\s]+)").find(query)
                        callbackCode = codeMatch?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }
                        callbackState = stateMatch?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }
                        callbackError = errorMatch?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }

                        // Success here only means a code arrived; the state is checked after the
                        // loop.
                        val success = !callbackCode.isNullOrBlank()
                        val title = if (success) "" else "Sign-in Not Completed"
                        val subtitle = if (success)
                            "Returning to the SL-DMS Citizen App automatically..."
                        else
                            "You may close this tab and return to the SL-DMS Citizen App."
                        // Page bounces back to the app's custom scheme via script; the button is a fallback.
                        val returnScheme = "lk.gov.dmc.sldms://oauth2redirect?loopback=done"
                        val html = "<!doctype html><html><head><meta charset=\"utf-8\">" +
                            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                            "<title>$title</title></head>" +
                            "<body style=\"font-family:system-ui,-apple-system,sans-serif;background:#F8FAFC;color:#0F172A;" +
                            "display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0;padding:24px;text-align:center;\">" +
                            "<div style=\"background:#fff;border:1.5px solid #CBD5E1;border-radius:16px;padding:28px;max-width:360px;\">" +
                            "<h2 style=\"margin:0 0 8px;font-size:20px;\">🛡️ $title</h2>" +
                            "<p style=\"margin:0 0 18px;color:#475569;font-size:14px;\">$subtitle</p>" +
                            "<a href=\"$returnScheme\" style=\"display:inline-block;background:#0F172A;color:#fff;" +
                            "text-decoration:none;padding:12px 20px;border-radius:10px;font-weight:700;font-size:14px;\">Return to SL-DMS App</a>" +
                            "</div>" +
                            "<script>setTimeout(function(){window.location.replace(\"$returnScheme\");},150);</script>" +
                            "</body></html>"
                        // Content-Length is the UTF-8 byte count, not the character count, because
                        // the page contains multi-byte characters such as the emoji.
                        val body = html.toByteArray(java.nio.charset.StandardCharsets.UTF_8)
                        val headers = buildString {
                            append("HTTP/1.1 200 OK\r\n")
                            append("Content-Type: text/html; charset=utf-8\r\n")
                            append("Content-Length: ${body.size}\r\n")
                            append("Cache-Control: no-store\r\n")
                            append("Connection: close\r\n\r\n")
                        }
                        sock.getOutputStream().write(headers.toByteArray(java.nio.charset.StandardCharsets.UTF_8))
                        sock.getOutputStream().write(body)
                        sock.getOutputStream().flush()
                    }
                }
                // The server is closed as soon as a code or error is seen, which frees the port
                // for the next attempt.
                runCatching { server.close() }
                activeLoopbackSocket = null

                // An error reported by Google takes precedence over any code, then a missing code,
                // then a state mismatch. Each is reported on the UI thread without any token
                // exchange.
                if (!callbackError.isNullOrBlank()) {
                    activity.runOnUiThread { onResult(Result.failure(Exception("Google sign-in cancelled or denied: $callbackError"))) }
                    return@Thread
                }
                val code = callbackCode
                if (code.isNullOrBlank()) {
                    activity.runOnUiThread { onResult(Result.failure(Exception("No authorization code received from Google"))) }
                    return@Thread
                }
                if (expectedState.isNullOrBlank() || callbackState != expectedState) {
                    activity.runOnUiThread { onResult(Result.failure(SecurityException("OAuth state mismatch"))) }
                    return@Thread
                }

                // The exchange runs on this thread and saves or wipes the session itself.
                val verify = exchangeGoogleAuthCodeWithSwarm(
                    context = activity.applicationContext,
                    swarmUrl = swarmUrl,
                    code = code,
                    codeVerifier = pkce.verifier,
                    redirectUri = redirectUri,
                )
                // Pending values are cleared whatever the exchange result.
                pendingOAuthVerifier = null
                pendingOAuthState = null
                // Bring the app back to the foreground.
                activity.runOnUiThread {
                    try {
                        // CLEAR_TOP with SINGLE_TOP brings back the existing activity instance
                        // rather than stacking a new one.
                        val bring = android.content.Intent(activity, activity.javaClass).apply {
                            addFlags(
                                android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                        }
                        activity.startActivity(bring)
                    } catch (_: Throwable) { /* best-effort */ }
                    onResult(verify)
                }
            } catch (e: Throwable) {
                runCatching { activeLoopbackSocket?.close() }
                activeLoopbackSocket = null
                activity.runOnUiThread { onResult(Result.failure(e)) }
            }
        }.start()
    }

    /**
     * Returns success(null) when no session loads, and the session unchanged when it has not yet
     * expired. Otherwise it replays loginWithPKCE with the stored username, using the refresh
     * token as verifier override, then saves the new session. Any failure logs out.
     */
    fun refreshTokenIfNeeded(context: Context?, dmsUrl: String, timeoutMs: Int = 10000, clockSkewSec: Long = DEFAULT_CLOCK_SKEW_SECONDS): Result<CitizenSession?> {
        val s = loadSession(context) ?: return Result.success(null)
        if (!isTokenExpired(s, clockSkewSec)) return Result.success(s)

        // With no stored refresh token the override is null, so loginWithPKCE uses a fresh random
        // verifier.
        val refreshResult = loginWithPKCE(
            dmsUrl = dmsUrl,
            username = s.username,
            timeoutMs = timeoutMs,
            verifierOverride = s.refreshToken
        )
        if (refreshResult.isSuccess) {
            val newSession = refreshResult.getOrThrow()
            saveSession(context, newSession)
            // Same post-save check as the redirect flow: saveSession signals rejection only by
            // clearing activeSession or leaving AuthSessionManager as guest.
            if (activeSession == null || AuthSessionManager.isGuest()) {
                logout(context)
                OfficerManager.setOfficerModeActive(context, false)
                return Result.failure(SecurityException("Refreshed session rejected by Core DMS claim policy"))
            }
            return Result.success(newSession)
        } else {
            logout(context)
            OfficerManager.setOfficerModeActive(context, false)
            return Result.failure(refreshResult.exceptionOrNull() ?: Exception("Token refresh failed"))
        }
    }

    /**
     * Delegates with the current httpTransport, so a swapped transport also serves the profile
     * calls.
     */
    private fun fetchMe(baseUrl: String, accessToken: String, timeoutMs: Int): CitizenProfileClient.UserSummary =
        CitizenProfileClient.fetchMe(httpTransport, baseUrl, accessToken, timeoutMs)

    /**
     * Passes the current transport and fallbackUserId straight to CitizenProfileClient.
     */
    fun fetchCitizenProfile(baseUrl: String, accessToken: String, timeoutMs: Int, fallbackUserId: String = ""): CitizenProfile? =
        CitizenProfileClient.fetchCitizenProfile(
            httpTransport,
            baseUrl,
            accessToken,
            timeoutMs,
            fallbackUserId
        )

    /**
     * Thin wrapper: the request and any checks happen in CitizenProfileClient, using the current
     * transport.
     */
    fun registerOrUpdateCitizen(
        dmsUrl: String,
        accessToken: String,
        phoneE164: String,
        homeGnPcode: String,
        nicNumber: String,
        nameOnNIC: String,
        dob: String,
        otpCode: String = "",
        timeoutMs: Int = 10000
    ): Result<CitizenProfile> =
        CitizenProfileClient.registerOrUpdateCitizen(
            httpTransport,
            dmsUrl,
            accessToken,
            phoneE164,
            homeGnPcode,
            nicNumber,
            nameOnNIC,
            dob,
            otpCode,
            timeoutMs
        )

    fun applyProfessionalProfile(dmsUrl: String, accessToken: String, kind: String, credentialRef: String, orgId: String, timeoutMs: Int = 10000): Result<ProfessionalProfile> =
        CitizenProfileClient.applyProfessionalProfile(
            httpTransport,
            dmsUrl,
            accessToken,
            kind,
            credentialRef,
            orgId,
            timeoutMs
        )

    /**
     * Builds the JSON body for loginWithPKCE through JsonUtils.
     */
    private fun buildJson(vararg pairs: Pair<String, Any?>): String = JsonUtils.buildJson(*pairs)

    /**
     * fetchGoogleOAuthConfig reads the config body through this wrapper, chaining defaults so that
     * a missing field falls back to another field's value.
     */
    fun extractJsonString(json: String, fieldName: String, defaultVal: String = ""): String =
        JsonUtils.extractJsonString(json, fieldName, defaultVal)

    fun extractJsonLong(json: String, fieldName: String, defaultVal: Long = 0L): Long =
        JsonUtils.extractJsonLong(json, fieldName, defaultVal)

    fun extractJsonDouble(json: String, fieldName: String, defaultVal: Double = 0.0): Double =
        JsonUtils.extractJsonDouble(json, fieldName, defaultVal)

    fun extractJsonArray(json: String, fieldName: String): List<String> =
        JsonUtils.extractJsonArray(json, fieldName)
}
