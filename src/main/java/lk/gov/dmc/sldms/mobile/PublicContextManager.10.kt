package lk.gov.dmc.sldms.mobile

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

object PublicContextManager {

    private val ACTIONABLE_ALERT_SEVERITIES = setOf(
        "CRITICAL", "EXTREME", "SEVERE", "WARNING", "EMERGENCY", "RED", "ORANGE", "YELLOW", "AMBER",
        "DANGER", "MAJOR", "WATCH", "EVACUATE"
    )

    internal val openMeteoCache = ConcurrentHashMap<String, Pair<Long, WeatherSnapshot>>()
    private const val OPEN_METEO_CACHE_TTL_MS = 15 * 60 * 1000L

    /**
     * Detects labels of local-only demo and test records, which must not be counted as real
     * hazard alerts.
     */
    internal fun isDemoLabel(raw: String): Boolean =
        raw.contains("(Demo)", ignoreCase = true) ||
            raw.contains("[DEMO]", ignoreCase = true) ||
            raw.contains("(6m HAND)", ignoreCase = true) ||
            raw.contains("(2m HAND)", ignoreCase = true) ||
            raw.contains("DMS-112 Test", ignoreCase = true) ||
            raw.contains("DMS242", ignoreCase = true)

    fun isActionableHazardAlert(severity: String, affectedAreas: String = ""): Boolean {
        // An "outside flood zone" area rules the alert out before severity is checked.
        if (affectedAreas.contains("outside flood zone", ignoreCase = true)) return false
        // Locale.US keeps case mapping stable under locales such as Turkish, so "warning " still
        // matches WARNING.
        return severity.trim().uppercase(Locale.US) in ACTIONABLE_ALERT_SEVERITIES
    }

    /**
     * Whether an alert is a public broadcast. Internal frame types, citizen and harvester
     * sources, sensor and forecast feeds, collector ids and demo/summary titles are excluded.
     */
    fun isPublicBroadcastAlert(
        alertId: String,
        hazardType: String,
        title: String,
        source: String
    ): Boolean {
        val id = alertId.trim()
        val hazard = hazardType.trim().lowercase(Locale.US)
        val sourceLc = source.trim().lowercase(Locale.US)
        val titleLc = title.trim().lowercase(Locale.US)

        val suppressedHazards = setOf(
            "auth", "pigeon_frame", "rpt", "multi", "incident_report", "sos", "aid_request",
            "sms_frame", "context_pull", "mission_checkin", "gn_decision", "shelter_sync",
            "all_clear", "emergency"
        )
        if (hazard in suppressedHazards) return false

        if (sourceLc.startsWith("citizen") || sourceLc.startsWith("harvester swarm (")) return false

        val suppressedSourceFragments = listOf(
            "noaa-nomads", "riverwatch-lk", "mahaweli-daily", "irr-google-reservoir",
            "irr-arcgis", "rise-gauges", "nasa-gibs"
        )
        if (suppressedSourceFragments.any { sourceLc.contains(it) }) return false

        val suppressedIdPrefixes = listOf("MOB-collector-", "SMS-collector-")
        if (suppressedIdPrefixes.any { id.startsWith(it) }) return false
        if (id.startsWith("01930000-", ignoreCase = true)) return false

        if (titleLc.startsWith("all clear")) return false
        // These checks are case-sensitive against the raw title, unlike the titleLc checks.
        if ("GFS Subgrid" in title || "VAR_" in title || "APCP_" in title) return false
        if ("— water_level (" in title || "water_level (" in titleLc) return false
        if (isDemoLabel(title)) return false
        if ("MOB-collector-" in title || "SMS-collector-" in title) return false
        if ("Citizen incident_report" in title) return false
        if ("Emergency SOS Distress Beacon" in title) return false
        if ("SMS Relay Sign-In" in title) return false
        if ("Citizen pigeon_frame" in title || "Citizen rpt" in title) return false

        return true
    }

    fun sanitizeAlertTitle(raw: String): String {
        // Removes a parenthesised collector id and the whitespace before it: "Flood
        // (SMS-collector-7)" becomes "Flood".
        val normalized = raw.replace(Regex("\\s*\\((?:MOB|SMS)-collector-[^)]*\\)"), "")
        return normalized.trim()
    }

    fun formatDayLabel(dateIso: String, index: Int): String {
        // Indexes 0 and 1 are labelled by position alone, whatever dateIso holds.
        if (index == 0) return "Today"
        if (index == 1) return "Tomorrow"
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Only the first ten characters are parsed, so "2025-01-05T06:00" is read as
            // "2025-01-05". Unparseable input is returned in that truncated form.
            val parsed = sdf.parse(dateIso.take(10)) ?: return dateIso.take(10)
            java.text.SimpleDateFormat("EEE, MMM d", Locale.US).format(parsed)
        } catch (_: Throwable) {
            dateIso.take(10)
        }
    }

    /**
     * When set, replaces the direct network fetch in [fetchDirectOpenMeteoWeather].
     */
    private var directWeatherFetcherOverride: ((Double, Double, (WeatherSnapshot?) -> Unit) -> Unit)? = null

    // Fetches weather from Open-Meteo, reusing a cached result per location for 15 minutes.
    fun fetchDirectOpenMeteoWeather(lat: Double, lon: Double, onResult: (WeatherSnapshot?) -> Unit) {
        // Key rounds to two decimals, so nearby points share one entry: 6.9271,79.8612 becomes
        // "6.93,79.86". The request below uses four decimals, so a hit returns the forecast for
        // whichever point was fetched first.
        val key = String.format(Locale.US, "%.2f,%.2f", lat, lon)
        val now = System.currentTimeMillis()
        // On a hit, onResult runs synchronously on the caller's thread. The network path calls it
        // from a background thread.
        openMeteoCache[key]?.let { (ts, cached) ->
            if (now - ts < OPEN_METEO_CACHE_TTL_MS) {
                onResult(cached)
                return
            }
        }
        directWeatherFetcherOverride?.let { override ->
            override(lat, lon) { snap ->
                if (snap != null) {
                    // Null results are never cached, so a failed fetch is retried on the next
                    // call. This path stamps the completion time.
                    openMeteoCache[key] = System.currentTimeMillis() to snap
                }
                onResult(snap)
            }
            return
        }
        Thread {
            var result: WeatherSnapshot? = null
            try {
                val url = String.format(
                    Locale.US,
                    "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
                        "&current=temperature_2m,relative_humidity_2m,apparent_temperature,is_day,precipitation,weather_code,cloud_cover,surface_pressure,wind_speed_10m,wind_direction_10m,wind_gusts_10m,uv_index,shortwave_radiation,visibility" +
                        "&hourly=temperature_2m,precipitation_probability,precipitation,weather_code,cloud_cover,wind_speed_10m,wind_direction_10m,uv_index" +
                        "&daily=weather_code,temperature_2m_max,temperature_2m_min,sunrise,sunset,uv_index_max,precipitation_sum,precipitation_probability_max,wind_speed_10m_max,wind_gusts_10m_max,wind_direction_10m_dominant" +
                        "&timezone=Asia%%2FColombo&forecast_days=7",
                    lat, lon
                )
                val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 6000
                conn.requestMethod = "GET"
                val code = conn.responseCode
                // Any status other than 200 leaves result null, and the caller receives null.
                if (code == 200) {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    result = parseOpenMeteoForecastJson(body)
                }
            } catch (_: Throwable) {
                // best-effort
            }
            if (result != null) {
                // Stamps the time taken before the request, so the 15-minute TTL counts from when
                // the fetch started.
                openMeteoCache[key] = now to result
            }
            onResult(result)
        }.start()
    }

}
