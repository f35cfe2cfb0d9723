package lk.gov.dmc.sldms.mobile

/**
 * Holds WeatherCurrent, whose first three readings must always be passed, even as null, while
 * every other field defaults to null when omitted.
 */
class PublicContextManager {

    /** Current weather readings; any value the source did not report is null. */
    data class WeatherCurrent(
        val temperatureC: Double?,
        val precipitationMm: Double?,
        val windKph: Double?,
        val windGustKph: Double? = null,
        val humidityPct: Double? = null,
        val weatherCode: Int? = null,
        val apparentTemperatureC: Double? = null,
        val cloudCoverPct: Double? = null,
        val pressureHpa: Double? = null,
        val windDirectionDeg: Double? = null,
        val uvIndex: Double? = null,
        val solarRadiationWm2: Double? = null,
        val visibilityKm: Double? = null,
        val isDay: Boolean? = null,
        val sunrise: String? = null,
        val sunset: String? = null
    )

}
