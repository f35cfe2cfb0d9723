/*
 * Immutable value class holding current weather readings, optional hourly and daily forecast
 * lists, and condition text in three separate fields.
 */
package lk.gov.dmc.sldms.mobile.data

/**
 * Only the first seven properties are required; forecast lists default to empty, most extra
 * readings to null, isDay to true, precipCurrentMm to zero and source to "Open-Meteo".
 */
data class WeatherSnapshot(
    val tempC: Int,
    val conditionEn: String,
    val conditionSi: String,
    val conditionTa: String,
    val windKmh: Int,
    val rain24hMm: Int,
    val humidityPct: Int,
    val hourly: List<HourlyForecast> = emptyList(),
    val daily: List<DailyForecast> = emptyList(),
    val feelsLikeC: Int? = null,
    val windGustKmh: Int? = null,
    val windDirectionDeg: Int? = null,
    val cloudCoverPct: Int? = null,
    val uvIndex: Double? = null,
    val solarRadiationWm2: Int? = null,
    val pressureHpa: Int? = null,
    val visibilityKm: Double? = null,
    val isDay: Boolean = true,
    val sunrise: String? = null,
    val sunset: String? = null,
    val weatherCode: Int? = null,
    val precipCurrentMm: Double = 0.0,
    val source: String = "Open-Meteo"
)
