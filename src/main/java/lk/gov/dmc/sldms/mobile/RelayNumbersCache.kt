package lk.gov.dmc.sldms.mobile

/** The verified relay number list as kept in the encrypted cache. */
data class RelayNumbersCache(
    val numbers: List<RelayNumberEntry> = emptyList(),
    val version: Long = 0,
    val expiresAt: String = "",
    val expiresAtUnix: Long = 0,
    val fetchedAtMs: Long = 0,
    val signature: String = "",
    val dmsPubkey: String = "",
    val isExpired: Boolean = false,
)
