/*
 * Holds a cached context payload together with when it was cached and the coordinates it belongs
 * to.
 */
package lk.gov.dmc.sldms.mobile.core

data class CachedContextEntry(
    val payloadJson: String,
    val cachedAtMs: Long,
    val originalUpdatedAt: String,
    val lat: Double,
    val lon: Double,
) {
    /**
     * Age is measured from cachedAtMs, not originalUpdatedAt.
     */
    fun relativeUpdatedTime(nowMs: Long = System.currentTimeMillis()): String =
        SwarmClient.formatRelativeTime(cachedAtMs, nowMs)
}
