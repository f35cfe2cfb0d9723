/*
 * One hourly forecast row: a label, an icon and a whole-number Celsius temperature.
 */
package lk.gov.dmc.sldms.mobile

data class HourlyForecastItem(
    val hourLabel: String,
    val icon: String,
    val tempC: Int
)
