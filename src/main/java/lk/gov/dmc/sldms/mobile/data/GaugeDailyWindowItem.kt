package lk.gov.dmc.sldms.mobile.data

/** Daily stage point for a gauge's daily window. */
data class GaugeDailyWindowItem(
    val dayOffset: Int,
    val date: String,
    val label: String,
    val levelM: Double,
    val minM: Double? = null,
    val maxM: Double? = null,
    val dischargeM3s: Double? = null,
    val rainMm: Double? = null,
    val status: String? = null,
    val isForecast: Boolean = false,
)
