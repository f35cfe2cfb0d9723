/*
 * Immutable snapshot of weather and water readings in which every field has a default, so a call
 * with no arguments yields a complete sample.
 */
package lk.gov.dmc.sldms.mobile

/**
 * The default for checkedAtUnix is evaluated again on each construction and truncates milliseconds
 * to whole seconds, so 1700000000999 ms gives 1700000000.
 */
data class WeatherWaterConditions(
    val ceilingFt: Double = 1200.0,
    val windKnots: Double = 14.0,
    val visibilityKm: Double = 8.0,
    val precipitationMmHr: Double = 4.2,
    val waterLevelM: Double = 1.4,
    val currentKnots: Double = 2.1,
    val waveHeightM: Double = 0.4,
    val checkedAtUnix: Long = System.currentTimeMillis() / 1000,
    val observerNotes: String = "Surface navigable; moderate debris near bridge",
)
