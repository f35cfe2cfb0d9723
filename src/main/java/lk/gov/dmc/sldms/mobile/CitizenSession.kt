package lk.gov.dmc.sldms.mobile

/** Auth envelope for the authenticated citizen session. */
data class CitizenSession(
    val userId: String,
    val username: String,
    val displayName: String,
    val email: String,
    val role: String,
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresAtUnix: Long,
    val profile: CitizenProfile? = null,
    val roles: List<String> = emptyList(),
    /** Origin of the authorization data; "pending_dms_broker" until set otherwise. */
    val authzSource: String = "pending_dms_broker",
)
