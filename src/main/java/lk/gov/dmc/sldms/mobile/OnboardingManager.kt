package lk.gov.dmc.sldms.mobile

import android.content.Context

/**
 * Citizen onboarding:
 * - Stores drafts encrypted through AuthKeystoreCrypto.
 * - Sets Authorization headers on profile endpoints based on the session access token.
 * - Keeps audit rows for submissions, validations and draft actions.
 * - Implements field validation guards (NIC, phone formats).
 * - Supports pause/resume of drafts.
 * - Blocks unauthorized officer actions from citizens or guests.
 */
object OnboardingManager {

    /**
     * Stored drafts are found by this name and prefix. Changing either leaves existing drafts
     * unreadable.
     */
    private const val PREFS_NAME = "sldms_onboarding_secure_prefs"
    private const val DRAFT_KEY_PREFIX = "draft_enc_"
    private val auditLog = mutableListOf<OnboardingAuditEvent>()

    // When set, drafts are kept in this map instead of SharedPreferences
    @Volatile
    var inMemoryDraftStorage: MutableMap<String, String>? = null

    // Regex for NIC validations (9 digits + V/X, or 12 digits)
    val NIC_REGEX = Regex("^(\\d{9}[VvXx]|\\d{12})$")

    // Regex for phone number E164 validation (+94 or international format)
    val PHONE_E164_REGEX = Regex("^\\+(?:94\\d{9}|[1-9]\\d{7,14})$")

    /**
     * Checks if a given identification number matches valid Sri Lankan formats.
     */
    fun isValidNic(nic: String): Boolean {
        // Surrounding whitespace is ignored before matching. The value itself is not changed.
        return nic.trim().matches(NIC_REGEX)
    }

    /**
     * Checks if a given phone number matches standard international E.164 format.
     */
    fun isValidPhone(phone: String): Boolean {
        // Either +94 followed by exactly 9 digits, or + followed by 8 to 15 digits with a non-zero
        // first digit.
        return phone.trim().matches(PHONE_E164_REGEX)
    }

    /**
     * Validates fields for onboarding stage 1 (Personal Details).
     */
    fun validateStage1(draft: OnboardingDraft) {
        require(draft.fullName.trim().length >= 3) { "Full legal name must contain at least 3 characters" }
        require(isValidNic(draft.nicNumber)) { "Invalid Sri Lankan NIC number: ${draft.nicNumber}" }
        // Only the digit layout is checked, not whether the date exists.
        require(draft.dob.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) { "Date of birth must follow YYYY-MM-DD format" }
        require(isValidPhone(draft.phoneE164)) { "Phone number must follow international E.164 format (e.g. +947XXXXXXXX)" }
    }

    /**
     * Validates fields for onboarding stage 2 (Location and GN Office selection).
     */
    fun validateStage2(draft: OnboardingDraft) {
        require(draft.district.isNotBlank()) { "District selection is mandatory" }
        require(draft.divisionalSecretariat.isNotBlank()) { "Divisional Secretariat selection is mandatory" }
        require(draft.gnPcode.isNotBlank()) { "Grama Niladhari division P-code is mandatory" }
    }

    /**
     * Validates fields for onboarding stage 3 (Legal Consents and Data Confirm).
     */
    fun validateStage3(draft: OnboardingDraft) {
        require(draft.pdpaConsent) { "Consent to PDPA 2022 privacy terms is mandatory to complete registration" }
        require(draft.dataAccuracyAcknowledged) { "Declaration of information accuracy is mandatory" }
    }

    /**
     * Saves the current citizen onboarding draft state to encrypted local preferences.
     */
    @Synchronized
    fun pauseOnboarding(context: Context?, draft: OnboardingDraft): Boolean {
        return saveDraft(context, draft, true)
    }

    @Synchronized
    fun saveDraft(context: Context?, draft: OnboardingDraft, isPaused: Boolean = false): Boolean {
        // A blank id would collapse every such draft onto the bare prefix key.
        if (draft.userId.isBlank()) {
            recordAudit(draft.userId, "AUTHZ_VIOLATION", draft.stage, "Cannot save draft without authenticated userId")
            throw SecurityException("Cannot save draft without authenticated userId")
        }

        val draftJson = draft.toJson()
        val encrypted = AuthKeystoreCrypto.encrypt(draftJson)

        val userKey = "$DRAFT_KEY_PREFIX${draft.userId}"
        // Read once so the check and the write use the same map even if the field is reassigned
        // concurrently.
        val memoryStorage = inMemoryDraftStorage
        if (memoryStorage != null) {
            memoryStorage[userKey] = encrypted
        } else if (context != null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(userKey, encrypted).apply()
        } else {
            // With no map and no context, nothing is stored and no audit row is written.
            return false
        }

        recordAudit(
            userId = draft.userId,
            action = if (isPaused) "DRAFT_PAUSED" else "DRAFT_SAVED",
            stage = draft.stage,
            details = "Saved draft for stage ${draft.stage}"
        )
        return true
    }

    /**
     * Fetches the encrypted citizen provisional draft and decrypts it in-memory.
     * Falls back to preferences when the in-memory store has no entry.
     */
    @Synchronized
    fun resumeOnboarding(context: Context?, userId: String): OnboardingDraft? {
        if (userId.isBlank()) {
            recordAudit(userId, "AUTHZ_VIOLATION", 0, "Cannot resume draft without userId")
            throw SecurityException("Cannot resume draft without userId")
        }

        val userKey = "$DRAFT_KEY_PREFIX$userId"
        // Checks the in-memory map first, then preferences. Returns null when neither holds the
        // key or when no context is given.
        val encrypted = inMemoryDraftStorage?.get(userKey)
            ?: context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getString(userKey, null)
            ?: return null

        val decryptedJson = AuthKeystoreCrypto.decrypt(encrypted)
        // Decryption errors propagate to the caller. A null parse result is returned without an
        // audit row.
        val draft = OnboardingDraft.fromJson(decryptedJson)
        if (draft != null) {
            recordAudit(
                userId = userId,
                action = "DRAFT_RESUMED",
                stage = draft.stage,
                details = "Resumed draft at stage ${draft.stage}"
            )
        }
        return draft
    }

    /**
     * Deletes the citizen provisional draft from the in-memory store and from preferences.
     */
    @Synchronized
    fun clearDraft(context: Context?, userId: String) {
        val userKey = "$DRAFT_KEY_PREFIX$userId"
        inMemoryDraftStorage?.remove(userKey)
        if (context != null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().remove(userKey).apply()
        }
        recordAudit(userId, "DRAFT_DISCARDED", 0, "Draft deleted")
    }

    /**
     * Submits the completed provisional onboarding application to DMS server. Sets state=pending_gn,
     * configures authorized headers, records audit logs, clears drafts and updates the saved session.
     */
    @Synchronized
    fun submitOnboarding(
        context: Context?,
        dmsUrl: String,
        draft: OnboardingDraft,
        session: CitizenSession,
        timeoutMs: Int = 10_000
    ): Result<CitizenProfile> {
        // ── 1. Authorization and identity safety checks ──────────────────────────
        if (session.role == "guest" || session.userId.isBlank()) {
            recordAudit(session.userId, "AUTHZ_VIOLATION", draft.stage, "Unauthenticated guest cannot submit onboarding")
            return Result.failure(SecurityException("Unauthenticated guest cannot submit onboarding"))
        }

        // A session may submit only its own draft.
        if (session.userId != draft.userId) {
            recordAudit(session.userId, "AUTHZ_VIOLATION", draft.stage, "Session user ${session.userId} does not match draft user ${draft.userId}")
            return Result.failure(SecurityException("Unauthorized: Session identity does not match onboarding draft"))
        }

        // ── 2. Full Field Compliance Local Checks ────────────────────────────────
        try {
            // Stops at the first failing stage. require throws IllegalArgumentException, which is
            // the only exception caught here.
            validateStage1(draft)
            validateStage2(draft)
            validateStage3(draft)
        } catch (e: IllegalArgumentException) {
            recordAudit(draft.userId, "VALIDATION_FAILED", draft.stage, e.message ?: "Validation error")
            return Result.failure(e)
        }

        // ── 3. Submission to Secure DMS API profile endpoint ─────────────────────
        val endpoint = dmsUrl.trimEnd('/') + "/api/v1/me/citizen/onboarding"
        val fallbackEndpoint = dmsUrl.trimEnd('/') + "/api/v1/me/citizen"

        // Keeps only the last four characters. For example, a 12-character NIC becomes 8 asterisks
        // plus 4 characters, and a 10-character NIC becomes 6 asterisks plus 4. Values shorter
        // than 4 are kept unchanged.
        val nicOlderRedacted = if (draft.nicNumber.length >= 4) {
            "*".repeat(draft.nicNumber.length - 4) + draft.nicNumber.takeLast(4)
        } else {
            draft.nicNumber
        }

        // dob and the trimmed phone are inserted unescaped because validateStage1 already limited
        // them to digits, dashes and a leading plus. pdpa_consent is sent as a literal because
        // validateStage3 required it.
        val payloadJson = """
            {
                "full_name": "${escapeJson(draft.fullName)}",
                "permanent_address": "${escapeJson(draft.permanentAddress)}",
                "nic_number": "${escapeJson(draft.nicNumber)}",
                "nic_front_photo_ref": "${escapeJson(draft.nicFrontPhotoRef)}",
                "nic_back_photo_ref": "${escapeJson(draft.nicBackPhotoRef)}",
                "dob": "${draft.dob}",
                "gender": "${escapeJson(draft.gender)}",
                "phone_e164": "${draft.phoneE164.trim()}",
                "home_gn_pcode": "${escapeJson(draft.gnPcode)}",
                "gn_division_name": "${escapeJson(draft.gnDivisionName)}",
                "district": "${escapeJson(draft.district)}",
                "divisional_secretariat": "${escapeJson(draft.divisionalSecretariat)}",
                "pdpa_consent": true,
                "status": "pending_gn"
            }
        """.trimIndent()

        val headers = mapOf(
            "Authorization" to "Bearer ${session.accessToken}",
            "Content-Type" to "application/json",
            "Accept" to "application/json"
        )

        return try {
            // Declared with var so a 404 retry can replace both the status code and the body
            // before the shared checks below.
            var (code, respBody) = AuthManager.httpTransport.execute(
                method = "POST",
                url = endpoint,
                headers = headers,
                body = payloadJson,
                timeoutMs = timeoutMs
            )

            // Only a 404 triggers one retry at the fallback endpoint, with the same headers and
            // payload. Other failures are not retried.
            if (code == 404) {
                val fallback = AuthManager.httpTransport.execute(
                    method = "POST",
                    url = fallbackEndpoint,
                    headers = headers,
                    body = payloadJson,
                    timeoutMs = timeoutMs
                )
                code = fallback.first
                respBody = fallback.second
            }

            if (code !in 200..299) {
                recordAudit(draft.userId, "SUBMISSION_FAILED", draft.stage, "Server returned HTTP $code: $respBody")
                return Result.failure(Exception("Onboarding submission failed (HTTP $code): $respBody"))
            }

            // ── 4. Local GN review queue ────────────────────────────────────────────
            GnReviewManager.enqueueCitizenForGnValidation(
                context = context,
                item = GnReviewItem(
                    citizenId = draft.userId,
                    fullName = draft.fullName,
                    nicNumberMasked = nicOlderRedacted,
                    residentialAddress = draft.permanentAddress.ifBlank { "${draft.divisionalSecretariat}, ${draft.district}" },
                    gnDivisionCode = draft.gnPcode,
                    priorityCode = "PRIORITY_1",
                    submittedAtIso = "2026-11-10T09:30:00Z"
                )
            )

            val profile = CitizenProfile(
                userId = session.userId,
                status = "pending_gn",
                phoneE164 = draft.phoneE164,
                phoneVerified = true,
                homeGnPcode = draft.gnPcode,
                nicNumberMasked = nicOlderRedacted,
                nameOnNIC = draft.fullName,
                dob = draft.dob,
                reputationScore = 50,
                reputationConfidence = 0.5
            )

            val updatedSession = session.copy(
                role = AuthManager.resolveRole(profile, listOf("citizen")),
                profile = profile
            )
            AuthManager.saveSession(context, updatedSession)

            // Runs only after a 2xx response and a saved session, so any failure above leaves the
            // draft available to resume.
            clearDraft(context, draft.userId)

            recordAudit(draft.userId, "SUBMITTED_FOR_REVIEW", draft.stage, "Application submitted for GN verification at ${draft.gnPcode}")
            recordAudit(draft.userId, "ON_HOLD_ENTERED", draft.stage, "Citizen placed in pending_gn on-hold state")

            Result.success(profile)
        } catch (e: Throwable) {
            recordAudit(draft.userId, "SUBMISSION_FAILED", draft.stage, "Exception: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Security guard that performs roles/jurisdictions verification before officer actions.
     */
    fun checkOfficerActionAuthorization(
        actorRole: String,
        actorAreaPcode: String,
        targetAreaPcode: String,
        action: String
    ): Boolean {
        val officerOnlyActions = setOf(
            "APPROVE_CITIZEN_REGISTRATION",
            "REJECT_CITIZEN_REGISTRATION",
            "UPDATE_RIVER_THRESHOLD",
            "DISPATCH_MISSION_CREW",
            "CLAIM_SHELTER_CAPACITY",
            "ISSUE_EVACUATION_ORDER"
        )

        if (action in officerOnlyActions) {
            val lowerRole = actorRole.lowercase()
            // Matching is case-insensitive and by substring. For example, "GN_Officer" qualifies,
            // while "pending_gn" is still rejected by the check below.
            val isOfficerOrAdmin = lowerRole.contains("officer") ||
                lowerRole.contains("responder") ||
                lowerRole.contains("gn") ||
                lowerRole.contains("admin")

            if (!isOfficerOrAdmin || lowerRole.contains("pending") || lowerRole.contains("unverified")) {
                recordAudit("authz_system", "AUTHZ_VIOLATION", 0, "Actor with role '$actorRole' forbidden from action '$action'")
                return false
            }

            // Enforce jurisdictional bound unless system-wide administrator
            if (!lowerRole.contains("admin") && targetAreaPcode.isNotBlank()) {
                if (actorAreaPcode != targetAreaPcode) {
                    recordAudit("authz_system", "AUTHZ_VIOLATION", 0, "Actor from area '$actorAreaPcode' forbidden in area '$targetAreaPcode'")
                    return false
                }
            }
        }
        // Actions outside the officer-only set are always allowed.
        return true
    }

    /**
     * Callers that are already synchronized re-enter the same object monitor.
     */
    @Synchronized
    private fun recordAudit(userId: String, action: String, stage: Int, details: String) {
        val event = OnboardingAuditEvent(
            userId = userId,
            action = action,
            stage = stage,
            details = details
        )
        auditLog.add(event)
        // Oldest entries are dropped first, so the log holds at most 200 events and older ones are
        // silently lost.
        if (auditLog.size > 200) {
            auditLog.removeAt(0)
        }
    }

    /**
     * Returns a copy, so callers never see later additions.
     */
    @Synchronized
    fun getAuditEvents(): List<OnboardingAuditEvent> = auditLog.toList()

    @Synchronized
    fun clearAuditEvents() {
        auditLog.clear()
    }

    private fun escapeJson(str: String): String {
        // Quotes, backslashes and control characters are escaped.
        return JsonUtils.escapeJson(str)
    }
}
