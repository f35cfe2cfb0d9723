package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.DailyForecast
import lk.gov.dmc.sldms.mobile.data.HourlyForecast
import lk.gov.dmc.sldms.mobile.data.WeatherFormatters
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

class PublicContextManager {
    /** Turns an Open-Meteo forecast JSON document into a WeatherSnapshot with hourly and daily entries. */
    fun parseOpenMeteoForecastJson(json: String): WeatherSnapshot? {
        // Only three things make the whole parse fail: the text is not a JSON object, it has no
        // "current" object, or "current" has no temperature_2m. Every other missing field falls
        // back to a default or stays null.
        val root = JsonAst.JsonParser.parse(json).asObject() ?: return null
        val cur = root.getObject("current") ?: return null
        val temperatureC = cur.getDouble("temperature_2m") ?: return null
        // A missing is_day counts as daytime.
        val isDay = (cur.getInt("is_day") ?: 1) != 0
        val precipNow = cur.getDouble("precipitation") ?: 0.0
        val wmo = cur.getInt("weather_code")

        val hourlyObj = root.getObject("hourly")
        val hTimes = hourlyObj?.getArray("time")?.list
        val hTemps = hourlyObj?.getArray("temperature_2m")?.list
        val hProbs = hourlyObj?.getArray("precipitation_probability")?.list
        val hPrecs = hourlyObj?.getArray("precipitation")?.list
        val hCodes = hourlyObj?.getArray("weather_code")?.list
        val hClouds = hourlyObj?.getArray("cloud_cover")?.list
        val hWinds = hourlyObj?.getArray("wind_speed_10m")?.list
        val hDirs = hourlyObj?.getArray("wind_direction_10m")?.list
        val hUvs = hourlyObj?.getArray("uv_index")?.list

        val hourlyList = mutableListOf<HourlyForecast>()
        val hourlyByDate = mutableMapOf<String, MutableList<Double>>()

        // Safely extract short time labels & cloud covers for hours
        hTimes?.indices?.forEach { i ->
            val tStr = hTimes[i].asString() ?: return@forEach
            val cc = hClouds?.getOrNull(i)?.asDouble()

            // Cloud cover is grouped by the first 10 characters (the date) for every hour, not
            // just the first 24. This lets each daily entry below average its own hours.
            if (tStr.length >= 10 && cc != null) {
                val dateKey = tStr.take(10)
                hourlyByDate.getOrPut(dateKey) { mutableListOf() }.add(cc)
            }

            // Only the first 24 usable hours become entries. A time needs at least 16 characters
            // so a full hour and minute can be taken.
            if (hourlyList.size < 24 && tStr.length >= 16) {
                // A missing hourly temperature reuses the current temperature. toInt() truncates,
                // so 27.9 becomes 27.
                val tempC = hTemps?.getOrNull(i)?.asDouble() ?: temperatureC
                val prob = hProbs?.getOrNull(i)?.asDouble() ?: 0.0
                val rainMm = hPrecs?.getOrNull(i)?.asDouble() ?: 0.0
                val wCode = hCodes?.getOrNull(i)?.asDouble()?.toInt()
                val windKmh = hWinds?.getOrNull(i)?.asDouble() ?: 0.0
                val windDir = hDirs?.getOrNull(i)?.asDouble() ?: 0.0
                val uvIndex = hUvs?.getOrNull(i)?.asDouble() ?: 0.0

                // For "...T14:00" this gives "14:00". A time without "T" keeps its first five
                // characters.
                val timePart = tStr.substringAfter("T", tStr).take(5)
                hourlyList.add(
                    HourlyForecast(
                        timeLabel = timePart,
                        icon = WeatherFormatters.wmoIcon(wCode, isDay, rainMm),
                        temperatureC = tempC.toInt(),
                        rainMm = rainMm,
                        rainChance = prob.toInt(),
                        cloudCover = (cc ?: 0.0).toInt(),
                        windKph = windKmh.toInt(),
                        windDeg = windDir.toInt(),
                        uvIndex = uvIndex
                    )
                )
            }
        }

        val daily = root.getObject("daily")
        val dDates = daily?.getArray("time")?.list
        val dWmo = daily?.getArray("weather_code")?.list
        val dMax = daily?.getArray("temperature_2m_max")?.list
        val dMin = daily?.getArray("temperature_2m_min")?.list
        val dRise = daily?.getArray("sunrise")?.list
        val dSet = daily?.getArray("sunset")?.list
        val dUv = daily?.getArray("uv_index_max")?.list
        val dPrecipSum = daily?.getArray("precipitation_sum")?.list
        val dPrecipProb = daily?.getArray("precipitation_probability_max")?.list
        val dWindMax = daily?.getArray("wind_speed_10m_max")?.list
        val dGustMax = daily?.getArray("wind_gusts_10m_max")?.list
        val dWindDir = daily?.getArray("wind_direction_10m_dominant")?.list

        val weekly = mutableListOf<DailyForecast>()
        // This covers at most the first 7 indices. A date that is not a string is skipped, but i
        // still lines up the parallel arrays and the day label.
        dDates?.indices?.take(7)?.forEach { i ->
            val dateIso = dDates[i].asString() ?: return@forEach
            val wCode = dWmo?.getOrNull(i)?.asDouble()?.toInt()
            val rSum = dPrecipSum?.getOrNull(i)?.asDouble() ?: 0.0
            val cloudsForDay = hourlyByDate[dateIso.take(10)] ?: emptyList()
            // Uses the mean of that date's hourly cloud covers. With no hourly data it falls back
            // to current cloud_cover, then to 50.
            val avgCloud = if (cloudsForDay.isNotEmpty()) cloudsForDay.average().toInt() else (cur.getDouble("cloud_cover") ?: 50.0).toInt()
            weekly.add(
                DailyForecast(
                    dateIso = dateIso,
                    dayLabel = formatDayLabel(dateIso, i),
                    icon = WeatherFormatters.wmoIcon(wCode, isDay = true, rainMm = rSum),
                    condition = WeatherFormatters.wmoConditionEn(wCode, rSum),
                    maxC = (dMax?.getOrNull(i)?.asDouble() ?: temperatureC).toInt(),
                    minC = (dMin?.getOrNull(i)?.asDouble() ?: (temperatureC - 4.0)).toInt(),
                    rainSumMm = rSum,
                    rainChance = (dPrecipProb?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    cloudCover = avgCloud,
                    uvIndexMax = dUv?.getOrNull(i)?.asDouble() ?: 0.0,
                    windMaxKph = (dWindMax?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    gustMaxKph = (dGustMax?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    windDominantDir = (dWindDir?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    sunrise = dRise?.getOrNull(i)?.asString(),
                    sunset = dSet?.getOrNull(i)?.asString()
                )
            )
        }

        val condEn = WeatherFormatters.wmoConditionEn(wmo, precipNow)

        // Visibility of 12345 m becomes 12.3 km.
        return WeatherSnapshot(
            temperatureC = temperatureC.toInt(),
            condition = condEn,
            icon = condEn,
            location = condEn,
            windKph = (cur.getDouble("wind_speed_10m") ?: 0.0).toInt(),
            rainMm = (weekly.firstOrNull()?.rainSumMm ?: precipNow).toInt(),
            humidity = (cur.getDouble("relative_humidity_2m") ?: 75.0).toInt(),
            hourly = hourlyList,
            daily = weekly,
            feelsLikeC = cur.getDouble("apparent_temperature")?.toInt(),
            windGustsKph = cur.getDouble("wind_gusts_10m")?.toInt(),
            windDirDeg = cur.getDouble("wind_direction_10m")?.toInt(),
            cloudCover = cur.getDouble("cloud_cover")?.toInt(),
            uvIndex = cur.getDouble("uv_index"),
            radiationWatt = cur.getDouble("shortwave_radiation")?.toInt(),
            pressureHpa = cur.getDouble("surface_pressure")?.toInt(),
            visibilityKm = cur.getDouble("visibility")?.let { v -> (v / 1000.0 * 10.0).toInt() / 10.0 }, // metres to km, truncated to one decimal
            isDay = isDay,
            sunrise = weekly.firstOrNull()?.sunrise,
            sunset = weekly.firstOrNull()?.sunset,
            wmoCode = wmo,
            precipMm = precipNow,
            sourceName = "Open-Meteo 7-Day Forecast"
        )
    }
}
