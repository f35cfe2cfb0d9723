package lk.gov.dmc.sldms.mobile

/** Pinned forecast card for a Grama Niladhari division. */
data class PinnedGnWeatherCard(
    val id: String,
    val label: String,
    val gnName: String,
    val gnPcode: String,
    val dsDivision: String,
    val district: String,
    val tempC: Int,
    val conditionEn: String,
    val windKmh: Int,
    val rain24hMm: Int,
    val humidityPct: Int,
    val badgeText: String,
    val badgeSeverity: String,
    val detailLine: String,
    val nearestShelterKm: Double = 0.0,
    val hourly: List<HourlyForecastItem> = emptyList()
)
