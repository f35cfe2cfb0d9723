/*
 * Turns raw weather values into short display strings: WMO weather codes become an icon or an
 * English condition, bearings become compass points, UV values become risk labels, and time
 * strings become HH:mm. Every function is a stateless lookup, so calls can come in any order. A
 * null input gives either the "—" placeholder or, for weather codes, a guess based on rainfall.
 */
package lk.gov.dmc.sldms.mobile.data

object WeatherFormatters {

    /** WMO weather interpretation code → emoji icon */
    fun wmoIcon(code: Int?, isDay: Boolean = true, rainMm: Double = 0.0): String = when (code) {
        // With no code, rainfall picks the icon, testing the highest threshold first: 12.0 mm
        // matches the first branch and 3.0 mm the second. Dry nights get the cloud icon.
        null -> when {
            rainMm >= 10.0 -> "\u26c8"
            rainMm >= 1.5  -> "\ud83c\udf27"
            !isDay         -> "\u2601\ufe0f"
            else           -> "\u26c5"
        }
        // Code 0 and codes 1 and 2 have separate day and night icons, so isDay affects the result
        // here.
        0                  -> if (isDay) "\u2600\ufe0f" else "\ud83c\udf19"
        1, 2               -> if (isDay) "\ud83c\udf24" else "\u2601\ufe0f" // mainly/partly cloudy
        3                  -> "\u2601\ufe0f"                                 // overcast
        45, 48             -> "\ud83c\udf2b"                                 // fog
        51, 53, 55, 56, 57 -> "\ud83c\udf26"                                 // drizzle
        61, 63, 80, 81     -> "\ud83c\udf27"                                 // rain / showers
        65, 66, 67, 82     -> "\u26c8"                                       // heavy or freezing rain, violent showers
        95, 96, 99         -> "\u26c8"                                       // thunderstorm
        else               -> if (rainMm >= 2.0) "\ud83c\udf27" else "\u26c5"
    }

    /** WMO weather interpretation code → readable English condition */
    fun wmoConditionEn(code: Int?, rainMm: Double = 0.0): String = when (code) {
        // Same rain-based fallback as wmoIcon, but with different thresholds: 15 mm and above
        // reads as heavy rain, and 2 mm up to 15 mm reads as light rain.
        null -> when {
            rainMm >= 15.0 -> "Heavy Rain"
            rainMm >= 2.0  -> "Light Rain"
            else           -> "Partly Cloudy"
        }
        0          -> "Clear Sky"
        1          -> "Mainly Clear"
        2          -> "Partly Cloudy"
        3          -> "Overcast"
        45, 48     -> "Mist / Fog"
        51, 53, 55 -> "Drizzle"
        61         -> "Light Rain"
        63         -> "Moderate Rain"
        65         -> "Heavy Rain"
        80         -> "Light Showers"
        81         -> "Rain Showers"
        82         -> "Violent Showers"
        95         -> "Thunderstorm"
        // Codes 56, 57, 66 and 67 have no case here, so they reach the else branch, which looks
        // only at rainfall.
        96, 99     -> "Severe Thunderstorm"
        else       -> if (rainMm >= 2.0) "Rain" else "Partly Cloudy"
    }

    /** Compass bearing (0–360°) → cardinal abbreviation */
    fun compassDirection(deg: Int?): String {
        if (deg == null) return "—"
        val dirs = arrayOf("N","NE","E","SE","S","SW","W","NW")
        // Bearings are first normalised into 0–359, then shifted by 22 so each 45° sector is
        // centred on its point. For -30: -30 % 360 + 360 = 330, then 330 + 22 = 352, and 352 / 45
        // = 7 gives "NW". For 338: 338 + 22 = 360, and 360 / 45 = 8, where % 8 wraps back to "N".
        return dirs[((deg % 360 + 360) % 360 + 22) / 45 % 8]
    }

    /** UV index → risk level label */
    fun uvRiskLabel(uv: Double?): String {
        if (uv == null) return "—"
        // Each lower bound is inclusive, so 8.0 gives "Very High" while 7.9 gives "High".
        return when {
            uv >= 11.0 -> "Extreme"
            uv >= 8.0  -> "Very High"
            uv >= 6.0  -> "High"
            uv >= 3.0  -> "Moderate"
            else       -> "Low"
        }
    }

    /** ISO datetime string → HH:mm display */
    fun formatSunTime(isoOrHm: String?): String {
        if (isoOrHm.isNullOrBlank()) return "—"
        // Handle "HH:mm" directly or "yyyy-MM-ddTHH:mm"
        val withoutDate = isoOrHm.substringAfter("T", isoOrHm)
        return withoutDate.take(5)
    }
}
