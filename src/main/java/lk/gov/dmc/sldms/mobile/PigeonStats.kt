package lk.gov.dmc.sldms.mobile

/**
 * Message carry, delivery and drop counters.
 */
data class PigeonStats(
    var carriedCount: Int = 0,
    var deliveredCount: Int = 0,
    var duplicateDroppedCount: Int = 0,
    var expiredDroppedCount: Int = 0,
    var hopExceededDroppedCount: Int = 0,
    var batteryThrottledCount: Int = 0,
    var evictedCount: Int = 0
)
