/*
 * Keeps one process-wide sign-in state, either Guest or Authenticated, and checks every claim set
 * against fixed role and status allowlists before storing it. setAuthenticated calls
 * isValidSessionClaims, which uses isAllowlistedRoleToken and extractNormalizedRoles; any failure
 * falls through to logout. logout resets the state and clears the mission and GN queues held by
 * FieldWorkspaceCoordinator and GnReviewManager. The role queries re-derive roles from the stored
 * state through activeValidState. refreshRoleFromSwarm re-reads claims from the server's
 * /api/v1/auth/me endpoint and re-applies them only if the state it started from is still current.
 */
package lk.gov.dmc.sldms.mobile.core

import android.content.Context
import java.util.Locale
import lk.gov.dmc.sldms.mobile.AuthHttpTransport
import lk.gov.dmc.sldms.mobile.AuthManager
import lk.gov.dmc.sldms.mobile.DefaultAuthHttpTransport
import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode
import lk.gov.dmc.sldms.mobile.JsonAst.JsonParser
import lk.gov.dmc.sldms.mobile.OfficerManager

/**
 * Every write to currentState from refreshRoleFromSwarm and logout happens while holding this
 * object's monitor, so the identity check and the replacement in a refresh cannot interleave with
 * a logout.
 */
object AuthSessionManager {

    /**
     * Used by hasMissionRole and as the third priority when refreshRoleFromSwarm picks a primary
     * role.
     */
    val MISSION_ROLES: Set<String> =
        setOf(
            "disaster_officer",
            "responder",
            "field_responder",
            "field_officer",
            "duty_officer",
            "tri_forces",
            "police",
            "district_officer",
            "shelter_manager",
            "operator",
            "officer",
            "admin",
            "platform_owner",
        )

    /** Roles that may use GN review. */
    val GN_REVIEW_ROLES: Set<String> =
        setOf("gn_officer", "grama_niladhari", "disaster_officer", "admin", "platform_owner")

    /** National administrative GN review roles. */
    val NATIONAL_GN_ADMIN_ROLES: Set<String> = setOf("admin", "platform_owner", "disaster_officer")

    /**
     * Union used by hasFieldRole and by the rule that a "rejected" status may not carry any field
     * role.
     */
    val ALL_FIELD_ROLES: Set<String> = MISSION_ROLES + GN_REVIEW_ROLES

    /** Core auth role values plus citizen session roles. */
    val RAW_CORE_AUTH_ROLES: Set<String> =
        setOf(
            "citizen",
            "citizen_session",
            "citizen_unverified",
            "citizen_pending",
            "citizen_verified",
        ) +
            ALL_FIELD_ROLES

    /**
     * Inner values accepted inside a "responder (...)" label; these include kinds such as
     * "medical" that are not core roles, so they survive only in wrapped form.
     */
    val ALLOWED_WRAPPED_RESPONDER_KINDS: Set<String> =
        ALL_FIELD_ROLES + setOf("volunteer", "medical", "sar", "engineer", "doctor", "nurse", "paramedic", "fire", "rescue")

    /**
     * Compared after trimming and lowercasing, so " Local_x" counts as synthetic.
     */
    val SYNTHETIC_TOKEN_PREFIXES: List<String> = listOf("edge_", "sms_ack_", "emnet_sd_ack_", "local_")

    /**
     * Statuses that pass at sign-in; the session set adds "rejected" so a rejected citizen can
     * still hold a restricted session.
     */
    val ALLOWED_SIGNIN_CITIZEN_STATUSES: Set<String> =
        setOf("verified", "unverified", "pending_gn", "pending")

    val ALLOWED_SESSION_CITIZEN_STATUSES: Set<String> =
        ALLOWED_SIGNIN_CITIZEN_STATUSES + "rejected"

    val REJECTED_AUTH_STATUSES: Set<String> =
        setOf(
            "rejected",
            "suspended",
            "revoked",
            "banned",
            "disabled",
            "unauthenticated",
            "unauthorized",
            "failed",
            "error",
        )

    val ALLOWED_SUBMISSION_STATUSES: Set<String> =
        ALLOWED_SIGNIN_CITIZEN_STATUSES + setOf("spooled", "accepted", "ok", "created", "success", "authenticated")

    /** Citizen UI labels → core auth roles. */
    private val CITIZEN_UI_ROLE_MAP: Map<String, List<String>> =
        mapOf(
            "citizen (verified)" to listOf("citizen", "citizen_verified"),
            "citizen (unverified)" to listOf("citizen", "citizen_unverified"),
            "citizen (pending gn review)" to listOf("citizen", "citizen_pending"),
            "citizen (verification rejected)" to listOf("citizen", "citizen_rejected"),
        )

    /**
     * Null, blank or whitespace-only tokens return false here, but isValidSessionClaims rejects
     * blank tokens separately first.
     */
    fun isSyntheticToken(token: String?): Boolean {
        val clean = token?.trim()?.lowercase(Locale.US) ?: return false
        if (clean.isEmpty()) return false
        return SYNTHETIC_TOKEN_PREFIXES.any { clean.startsWith(it) }
    }

    /**
     * Volatile so role checks on any thread see the latest state without taking the lock;
     * setAuthenticated writes it without a lock of its own.
     */
    @Volatile
    private var currentState: AuthState = AuthState.Guest

    fun getCurrentState(): AuthState = currentState

    /**
     * Whitelist normalized roles from explicit core auth values only.
     * Unknown or malformed values are dropped.
     */
    fun extractNormalizedRoles(role: String, roles: List<String> = emptyList()): Set<String> {
        // Insertion-ordered set, so duplicates collapse and roles keep the order in which they
        // were first seen.
        val out = linkedSetOf<String>()
        // The roles list comes first, then the primary role, so the list's order wins in the
        // result.
        val rawAll = buildList {
            addAll(roles)
            if (role.isNotBlank()) add(role)
        }
        // Applied to the lowercased value; the group captures everything between the parentheses,
        // which must not contain ")".
        val wrappedRegex = Regex("^responder\\s*\\(([^)]+)\\)$")
        for (raw in rawAll) {
            val s = raw.trim()
            val low = s.lowercase(Locale.US)
            if (low.isBlank()) continue
            // UI labels expand to two roles; the rejected label adds "citizen_rejected", which is
            // not itself a core role.
            val citMapped = CITIZEN_UI_ROLE_MAP[low]
            if (citMapped != null) {
                out.addAll(citMapped)
                continue
            }
            // Example: "Responder (Medical)" lowercases to "responder (medical)", inner "medical"
            // is allowed, so "medical" and "responder" are added.
            val m = wrappedRegex.matchEntire(low)
            if (m != null) {
                val inner = m.groupValues[1].trim()
                if (inner in ALLOWED_WRAPPED_RESPONDER_KINDS) {
                    out.add(inner)
                    // GN officers wrapped this way keep only their own role and do not gain the
                    // mission role "responder".
                    if (inner != "gn_officer" && inner != "grama_niladhari") out.add("responder")
                }
                // A wrapped label with an unknown inner kind adds nothing and is not retried as a
                // raw role.
                continue
            }
            // Anything else outside the core set, for example "superuser", is silently dropped.
            if (low in RAW_CORE_AUTH_ROLES) out.add(low)
        }
        return out
    }

    /**
     * Stricter than extractNormalizedRoles: anything starting with "guest" fails, and the
     * rejected-citizen label passes only when the status is already "rejected".
     */
    private fun isAllowlistedRoleToken(raw: String, citizenStatusNorm: String): Boolean {
        val low = raw.trim().lowercase(Locale.US)
        if (low.isBlank() || low.startsWith("guest")) return false
        if (low in RAW_CORE_AUTH_ROLES) return true
        when (low) {
            "citizen (verified)", "citizen (unverified)", "citizen (pending gn review)" -> return true
            "citizen (verification rejected)" -> return citizenStatusNorm == "rejected"
        }
        val m = Regex("^responder\\s*\\(([^)]+)\\)$").matchEntire(low)
        if (m != null) {
            val inner = m.groupValues[1].trim()
            return inner in ALLOWED_WRAPPED_RESPONDER_KINDS
        }
        return false
    }

    /** Fail-closed session validation: real token required; status allowlist; role whitelist; no cross-status escalation. */
    fun isValidSessionClaims(
        userId: String,
        role: String,
        accessToken: String,
        citizenStatus: String,
        isGnVerified: Boolean,
        roles: List<String> = emptyList(),
    ): Boolean {
        // Checks run in order and the first failure returns false, so the token and status are
        // checked before any role.
        if (userId.trim().isBlank()) return false
        if (accessToken.trim().isBlank() || isSyntheticToken(accessToken)) return false
        val statusNorm = citizenStatus.trim().lowercase(Locale.US)
        // Example: status " Suspended " normalizes to "suspended", which is not allowlisted, so
        // the claims fail.
        if (statusNorm !in ALLOWED_SESSION_CITIZEN_STATUSES) return false
        // The primary role must be non-blank and allowlisted; a blank role fails here.
        if (!isAllowlistedRoleToken(role.trim(), statusNorm)) return false
        // Blank entries in the roles list are ignored, but any other entry that fails the
        // allowlist fails the whole claim set.
        if (!roles.all { it.trim().isEmpty() || isAllowlistedRoleToken(it, statusNorm) }) return false
        val normRoles = extractNormalizedRoles(role.trim(), roles)
        if (normRoles.isEmpty()) return false
        // Example: role "citizen_verified" with status "pending" sets this flag, and the next
        // check rejects it.
        val claimsCitizenVerified =
            role.trim().equals("citizen_verified", true) ||
                role.trim().equals("citizen (verified)", true) ||
                "citizen_verified" in normRoles
        if ((claimsCitizenVerified || isGnVerified) && statusNorm != "verified") return false
        // Blocks a rejected citizen from also holding mission or GN review roles.
        if (statusNorm == "rejected" && normRoles.any { it in ALL_FIELD_ROLES }) return false
        return true
    }

    fun setAuthenticated(
        userId: String,
        displayName: String,
        email: String,
        role: String,
        isGnVerified: Boolean,
        gnPcode: String? = null,
        citizenStatus: String = if (isGnVerified) "verified" else "unverified",
        authzSource: String = "pending_dms_broker",
        accessToken: String = "",
        roles: List<String> = emptyList(),
    ) {
        // An explicitly blank status is replaced the same way the parameter default would be.
        val resolvedStatus = citizenStatus.trim().ifBlank { if (isGnVerified) "verified" else "unverified" }
        // Invalid claims never raise; they downgrade the app to Guest through logout.
        if (
            !isValidSessionClaims(
                userId = userId,
                role = role,
                accessToken = accessToken,
                citizenStatus = resolvedStatus,
                isGnVerified = isGnVerified,
                roles = roles,
            )
        ) {
            logout()
            return
        }
        // The stored roles list is normalized, while the stored primary role is only trimmed.
        val normalizedRoles = extractNormalizedRoles(role, roles).toList()
        currentState =
            AuthState.Authenticated(
                userId = userId.trim(),
                displayName = displayName,
                email = email,
                role = role.trim(),
                isGnVerified = isGnVerified,
                gnPcode = gnPcode?.trim()?.takeIf { it.isNotBlank() },
                citizenStatus = resolvedStatus,
                authzSource = authzSource,
                accessToken = accessToken.trim(),
                roles = normalizedRoles,
            )
    }

    /**
     * The state reset is locked; the queue clearing after it is not.
     */
    fun logout() {
        synchronized(this) { currentState = AuthState.Guest }
        lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.liveMissions.clear()
        lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.liveGnQueue.clear()
        lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.selectedMissionId = null
        lk.gov.dmc.sldms.mobile.GnReviewManager.liveBootstrapQueue.clear()
    }

    fun isGuest(): Boolean = currentState is AuthState.Guest

    /**
     * True for any Authenticated state, including rejected or suspended statuses, unlike the role
     * checks below.
     */
    fun canAccessOnboarding(): Boolean = currentState is AuthState.Authenticated

    /**
     * Roles are re-normalized on every call, so a role stored in wrapped form such as "responder
     * (medical)" still counts.
     */
    fun hasFieldRole(targetState: AuthState = currentState): Boolean {
        val s = activeValidState(targetState) ?: return false
        return extractNormalizedRoles(s.role, s.roles).any { it in ALL_FIELD_ROLES }
    }

    fun hasMissionRole(targetState: AuthState = currentState): Boolean {
        val s = activeValidState(targetState) ?: return false
        return extractNormalizedRoles(s.role, s.roles).any { it in MISSION_ROLES }
    }

    fun hasGnOfficerRole(targetState: AuthState = currentState): Boolean {
        val s = activeValidState(targetState) ?: return false
        return extractNormalizedRoles(s.role, s.roles).any { it in GN_REVIEW_ROLES }
    }

    fun isNationalGnAdmin(targetState: AuthState = currentState): Boolean {
        val s = activeValidState(targetState) ?: return false
        return extractNormalizedRoles(s.role, s.roles).any { it in NATIONAL_GN_ADMIN_ROLES }
    }

    /**
     * Returns null for Guest, a blank user id, or a "revoked", "rejected" or "suspended" status,
     * which makes every role check return false.
     */
    private fun activeValidState(targetState: AuthState = currentState): AuthState.Authenticated? {
        val s = targetState as? AuthState.Authenticated ?: return null
        if (s.userId.isBlank()) return null
        return when (s.citizenStatus.trim().lowercase(Locale.US)) {
            "revoked" -> null
            "rejected", "suspended" -> null
            else -> s
        }
    }

    fun refreshRoleFromSwarm(
        baseUrl: String,
        transport: AuthHttpTransport = DefaultAuthHttpTransport,
        context: Context? = null,
    ): Boolean {
        // This snapshot is compared by identity before applying, so a login or logout during the
        // request wins over the refresh.
        val current = (currentState as? AuthState.Authenticated) ?: return false
        if (current.accessToken.isBlank() || baseUrl.isBlank()) return false
        // Trailing slashes are removed to avoid "//api" in the URL.
        val cleanBase = baseUrl.trimEnd('/')
        // An exception from the transport or from parsing yields false and leaves the session
        // unchanged, unless a failing branch below has already logged out.
        return runCatching {
            val (status, body) = transport.execute(
                "GET",
                "$cleanBase/api/v1/auth/me",
                mapOf(
                    "Authorization" to "Bearer ${current.accessToken}",
                    "Accept" to "application/json",
                ),
                null,
                8000,
            )
            // 401 and 403 end the session; other non-2xx statuses return false and keep it.
            when (status) {
                401, 403 -> {
                    AuthManager.logout(context)
                    OfficerManager.setOfficerModeActive(context, false)
                    false
                }
                in 200..299 -> {
                    // Only IllegalArgumentException from parsing logs out; any other exception
                    // falls to runCatching and returns false.
                    val obj = try {
                        JsonParser.parseStrictObject(body)
                    } catch (e: IllegalArgumentException) {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    val hasRolesKey = obj.map.containsKey("roles")
                    val rolesArray = obj.getArray("roles")
                    // Non-string and blank array elements are dropped; a missing "roles" key gives
                    // an empty list.
                    val arrRoles =
                        rolesArray?.list?.mapNotNull { node ->
                            (node as? JsonNode.StringNode)?.value?.trim()?.lowercase(Locale.US)
                                ?.takeIf { it.isNotEmpty() }
                        }.orEmpty()
                    // A "roles" key whose value is not an array fails closed instead of being
                    // treated as empty.
                    if (hasRolesKey && obj.map["roles"] !is JsonNode.ArrayNode) {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    val hasRoleKey = obj.map.containsKey("role")
                    val explicitRole = obj.getString("role")?.trim()?.lowercase(Locale.US).orEmpty()
                    // A present "role" key that is null, not a string, or not a raw core role
                    // fails; wrapped labels are not accepted here.
                    if (hasRoleKey && explicitRole !in RAW_CORE_AUTH_ROLES) {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    if (arrRoles.any { it !in RAW_CORE_AUTH_ROLES }) {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    // Array roles first, then the explicit role, with duplicates removed.
                    val candidateRoles = (arrRoles + listOfNotNull(explicitRole.takeIf { it.isNotBlank() })).distinct()
                    // Falls back from "citizen_status" to "status" to the current session's
                    // status.
                    val citizenStatus = obj.getString("citizen_status").orEmpty()
                        .ifBlank { obj.getString("status").orEmpty() }
                        .ifBlank { current.citizenStatus }
                        .trim()
                    val citizenStatusLower = citizenStatus.lowercase(Locale.US)
                    // A present but blank pcode key clears the pcode; only when both keys are
                    // absent is the current pcode kept.
                    val hasGnPcodeKey = obj.map.containsKey("home_gn_pcode") || obj.map.containsKey("gn_pcode")
                    val incomingGn =
                        obj.getString("home_gn_pcode").orEmpty()
                            .ifBlank { obj.getString("gn_pcode").orEmpty() }
                            .ifBlank { if (hasGnPcodeKey) "" else current.gnPcode.orEmpty() }
                    val gnPcode =
                        incomingGn.takeIf { it.isNotBlank() }
                    if (citizenStatusLower !in ALLOWED_SESSION_CITIZEN_STATUSES) {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    // A present but blank id key fails closed; when both keys are absent, the
                    // current user id is kept.
                    val userIdKeyPresent = obj.map.containsKey("user_id") || obj.map.containsKey("id")
                    val parsedUserId =
                        obj.getString("user_id").orEmpty()
                            .ifBlank { obj.getString("id").orEmpty() }
                            .trim()
                            .takeIf { it.isNotBlank() }
                    if (userIdKeyPresent && parsedUserId.isNullOrBlank()) {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    val resolvedUserId = (parsedUserId ?: current.userId).trim()
                    // Example: candidates ["responder", "gn_officer"] give "gn_officer", because
                    // GN review roles outrank mission roles; with no match, the status decides
                    // between "citizen_verified" and "citizen".
                    val normalizedRole =
                        candidateRoles.firstOrNull { it in NATIONAL_GN_ADMIN_ROLES }
                            ?: candidateRoles.firstOrNull { it in GN_REVIEW_ROLES }
                            ?: candidateRoles.firstOrNull { it in MISSION_ROLES }
                            ?: candidateRoles.firstOrNull { it == "citizen_verified" || it == "citizen" }
                            ?: if (citizenStatus.equals("verified", true)) "citizen_verified" else "citizen"
                    // Refuses a verified citizen role unless the server status is also "verified".
                    if ((normalizedRole == "citizen_verified" || candidateRoles.contains("citizen_verified")) && citizenStatusLower != "verified") {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    // GN verification is derived only from the status, not from any separate
                    // field.
                    val verified = citizenStatus.equals("verified", true)
                    val authzSource = obj.getString("authz_source").orEmpty().ifBlank { "dms_broker" }
                    // This call can itself reset to Guest if the claims fail, for example with a
                    // "rejected" status plus field roles. In that case the session is logged out
                    // and the refresh returns false. A session replaced meanwhile is left alone.
                    val applied = synchronized(this) {
                        // Leaving here returns false without logging out, because the newer
                        // session belongs to someone else.
                        if (currentState !== current) return@runCatching false
                        setAuthenticated(
                            userId = resolvedUserId,
                            displayName = current.displayName,
                            email = current.email,
                            role = normalizedRole,
                            isGnVerified = verified,
                            gnPcode = gnPcode,
                            citizenStatus = citizenStatus,
                            authzSource = authzSource,
                            accessToken = current.accessToken,
                            roles = candidateRoles,
                        )
                        // False when setAuthenticated rejected the claims and reset to Guest.
                        currentState is AuthState.Authenticated
                    }
                    // Also clears the persisted session through AuthManager, which the reset to
                    // Guest alone does not do.
                    if (!applied) {
                        AuthManager.logout(context)
                        OfficerManager.setOfficerModeActive(context, false)
                        return@runCatching false
                    }
                    // Persisting runs only when AuthManager already holds a session, and outside
                    // the lock.
                    AuthManager.currentSession?.let { existing ->
                        AuthManager.saveSession(
                            context,
                            existing.copy(
                                resolvedUserId,
                                authzSource = authzSource,
                                role = normalizedRole,
                                roles = candidateRoles,
                                profile = existing.profile?.copy(
                                    resolvedUserId,
                                    status = citizenStatus,
                                    homeGnPcode = gnPcode.orEmpty(),
                                ),
                            ),
                        )
                    }
                    // Removes workspace data that the refreshed roles no longer allow: everything
                    // when no field role remains or the status is rejected, otherwise only the
                    // mission or the GN part that was lost.
                    if (!hasFieldRole() || citizenStatus.equals("rejected", true)) {
                        OfficerManager.setOfficerModeActive(context, false)
                        lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.liveMissions.clear()
                        lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.liveGnQueue.clear()
                        lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.selectedMissionId = null
                        lk.gov.dmc.sldms.mobile.GnReviewManager.liveBootstrapQueue.clear()
                    } else {
                        if (!hasMissionRole()) {
                            lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.liveMissions.clear()
                            lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.selectedMissionId = null
                        }
                        if (!hasGnOfficerRole()) {
                            lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator.liveGnQueue.clear()
                            lk.gov.dmc.sldms.mobile.GnReviewManager.liveBootstrapQueue.clear()
                        }
                    }
                    // Reached only after the claims were applied and the workspace was pruned.
                    true
                }
                else -> false
            }
        }.getOrDefault(false)
    }

}
