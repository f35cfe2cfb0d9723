package lk.gov.dmc.sldms.mobile

class PublicContextManager {

    /**
     * Only date is required; every reading defaults to null, so a missing value stays distinct
     * from a real zero.
     */
    data class WeatherDaily(
        val date: String,
        val weatherCode: Int? = null,
        val tempMaxC: Double? = null,
        val tempMinC: Double? = null,
        val precipitationSumMm: Double? = null,
        val precipitationProbabilityMaxPct: Double? = null,
        val cloudCoverMeanPct: Double? = null,
        val uvIndexMax: Double? = null,
        val windMaxKph: Double? = null,
        val windGustMaxKph: Double? = null,
        val windDirectionDeg: Double? = null,
        val sunrise: String? = null,
        val sunset: String? = null
    )

    /**
     * The first three readings have no default and must always be passed, even as null; the rest
     * default to null.
     */
    data class WeatherHourly(
        val t: String,
        val temperatureC: Double?,
        val precipitationMm: Double?,
        val windKph: Double?,
        val precipitationProbabilityPct: Double? = null,
        val cloudCoverPct: Double? = null,
        val windDirectionDeg: Double? = null,
        val uvIndex: Double? = null,
        val weatherCode: Int? = null
    )
}
