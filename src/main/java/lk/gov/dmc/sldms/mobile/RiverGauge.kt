/*
 * Describes one river gauge's readings, flood thresholds and location, and works out a flood
 * status and colour icon from the current level on every read.
 */
package lk.gov.dmc.sldms.mobile

// ─── River Gauging ────────────────────────────────────────────────────────────

data class RiverGauge(
    val id: String,
    val nameEn: String,
    val nameSi: String,
    val nameTa: String,
    val river: String,
    val currentLevelM: Double,
    val alertLevelM: Double,
    val minorFloodM: Double,
    val majorFloodM: Double,
    val trend: String,
    val lastUpdated: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val impactRadiusKm: Double = 15.0,
    val riseRateMPerHr: Double = 0.0,     // metres per hour
    val history72hM: List<Double> = emptyList()  // level readings over the last 72 hours
) {
    /**
     * Thresholds are checked from most severe down, so level 5.0 with alert 3, minor 4, major 6
     * yields MINOR_FLOOD.
     */
    val status: String get() = when {
        currentLevelM >= majorFloodM -> "MAJOR_FLOOD"
        currentLevelM >= minorFloodM -> "MINOR_FLOOD"
        currentLevelM >= alertLevelM -> "ALERT"
        else                         -> "NORMAL"
    }

    /**
     * The else branch falls back to green.
     */
    val statusIcon get() = when (status) {
        "NORMAL"       -> "🟢"
        "ALERT"        -> "🟡"
        "MINOR_FLOOD"  -> "🟠"
        "MAJOR_FLOOD"  -> "🔴"
        else           -> "🟢"
    }
}
