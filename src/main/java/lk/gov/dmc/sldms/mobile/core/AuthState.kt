/*
 * Models the signed-in state as either an Authenticated user carrying identity, role and
 * verification details, or Guest.
 */
package lk.gov.dmc.sldms.mobile.core

sealed class AuthState {
    /**
     * citizenStatus is derived from isGnVerified when not passed: true gives "verified", false
     * gives "unverified".
     */
    data class Authenticated(
        val userId: String,
        val displayName: String,
        val email: String,
        val role: String,
        val isGnVerified: Boolean,
        val gnPcode: String? = null,
        val citizenStatus: String = if (isGnVerified) "verified" else "unverified",
        val authzSource: String = "pending_dms_broker",
        val accessToken: String = "",
        val roles: List<String> = emptyList(),
    ) : AuthState()
    object Guest : AuthState()
}
