package lk.gov.dmc.sldms.mobile

/**
 * Outcome of [PigeonRelayManager.ingestPigeon].
 */
sealed class IngestResult {
    data class Accepted(val envelope: PigeonEnvelope) : IngestResult()
    data class ModeDisabled(val reason: String) : IngestResult()
    data class BatteryLow(val batteryPct: Int) : IngestResult()
    data class Expired(val frameId: String, val ageMs: Long) : IngestResult()
    data class HopLimitExceeded(val frameId: String, val hopCount: Int) : IngestResult()
    data class Duplicate(val frameId: String) : IngestResult()
    data class CapacityDropped(val reason: String) : IngestResult()
}
