/*
 * Holds one day's forecast; the date, labels, icon and whole-degree Celsius temperatures must
 * always be given.
 */
package lk.gov.dmc.sldms.mobile.data

/**
 * The other measures default to zero when absent, so a zero may mean no data; sunrise and sunset
 * default to null.
 */
data class DailyForecast(
    val date: String,
    val dayLabel: String,
    val icon: String,
    val conditionEn: String,
    val tempMaxC: Int,
    val tempMinC: Int,
    val rainSumMm: Double = 0.0,
    val rainProbPct: Int = 0,
    val cloudCoverPct: Int = 0,
    val uvIndexMax: Double = 0.0,
    val windMaxKmh: Int = 0,
    val windGustMaxKmh: Int = 0,
    val windDirectionDeg: Int = 0,
    val sunrise: String? = null,
    val sunset: String? = null,
)
