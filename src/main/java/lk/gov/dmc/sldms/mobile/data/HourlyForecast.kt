package lk.gov.dmc.sldms.mobile.data

/**
 * One-hour-resolution forecast cell.
 */
data class HourlyForecast(
    val hourLabel: String,
    val icon: String,
    val tempC: Int,
    val rainMm: Double = 0.0,
    val rainProbPct: Int = 0,
    val cloudCoverPct: Int = 0,
    val windKmh: Int = 0,
    val windDirectionDeg: Int = 0,
    val uvIndex: Double = 0.0,
)
