package lk.gov.dmc.sldms.mobile.data

/**
 * Freshness metadata: when the data was updated, whether it is stale and which node it came from.
 */
data class FreshnessMetadata(
    val updatedAtUnix: Long,
    val isStale: Boolean = false,
    val sourceNode: String = ""
)
