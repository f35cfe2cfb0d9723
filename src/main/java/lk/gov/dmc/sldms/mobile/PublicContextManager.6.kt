package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.DailyForecast
import lk.gov.dmc.sldms.mobile.data.FloodExposure
import lk.gov.dmc.sldms.mobile.data.FreshnessMetadata
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.HourlyForecast
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.ResolvedPlace
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.data.WeatherFormatters
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

object PublicContextManager {

    @Volatile
    private var isOffline = false

    @Volatile
    private var lastFetchedLat: Double? = null

    @Volatile
    private var lastFetchedLon: Double? = null

    /**
     * Severities that should never be surfaced to the citizen as "active alerts".
     * A GREEN / INFO / NORMAL signal is a status heartbeat, not something a citizen
     * needs to act on.
     */
    private val NON_ACTIONABLE_ALERT_SEVERITIES = setOf("INFO", "GREEN", "NORMAL", "ALL_CLEAR")

    /**
     * Convert the JSON response into the domain PublicContext object.
     *
     * [fallbackLat] / [fallbackLon] are used as a secondary fallback when the response
     * omits [ContextQuery] coordinates.
     */
    fun toDomainContext(
        resp: PublicContextResponse,
        fallbackLat: Double = 0.0,
        fallbackLon: Double = 0.0
    ): PublicContext {
        val p = resp.place
        val queryLat = resp.query?.lat
        // Without query coordinates and without a fallback, use the centroid of the
        // response's GN. If that also yields nothing, the last fetched coordinate is
        // used only when the query names no GN; otherwise the coordinate is 0.0.
        val gnCentroid = if (queryLat == null && fallbackLat == 0.0) {
            // The centroid lookup depends only on the latitude inputs. When the query has a
            // longitude but no latitude, the longitude chain below can still take the centroid's
            // longitude.
            GeoUnitsRepository.findGnByPcode(resp.place.gn.pcode)
        } else null
        // A fallback of exactly 0.0 counts as "not supplied", so a genuine zero coordinate can't
        // be passed as the fallback. When every source is missing, the result is 0.0, not null.
        val lat = queryLat
            ?: fallbackLat.takeIf { it != 0.0 }
            ?: gnCentroid?.latitude
            ?: if (resp.query?.gn.isNullOrBlank()) (lastFetchedLat ?: 0.0) else 0.0
        // The longitude uses the same centroid gate as the latitude, so the pair can come from
        // different sources if the response has only one query coordinate.
        val lon = resp.query?.lon
            ?: fallbackLon.takeIf { it != 0.0 }
            ?: gnCentroid?.longitude
            ?: if (resp.query?.gn.isNullOrBlank()) (lastFetchedLon ?: 0.0) else 0.0

        val place = ResolvedPlace(
            districtEn = p.district.nameEn,
            dsEn = p.ds.nameEn,
            gnEn = p.gn.nameEn,
            gnPcode = p.gn.pcode,
            latitude = lat,
            longitude = lon
        )


        // Flood-exposure gate: when the residence is not in a flood zone, regional
        // flood alerts are still shown but they must be SCOPED — the card should say
        // "regional advisory" so the citizen knows it isn't specifically targeting
        // their address.
        val floodAtRisk = resp.floodExposure?.atRisk == true
        // An alert is scoped as regional only when atRisk is not true (a missing exposure counts
        // as not at risk) and its distance is above 1.5 km. For example, 2.34 km renders as "2.3
        // km away", and an alert at exactly 1.5 km keeps the local label.
        val alerts = resp.alerts.items
            // Re-apply the delivery policy here and drop non-actionable severity
            // tiers (INFO / GREEN / NORMAL / ALL_CLEAR) at the row level.
            .filter {
                // Severity is trimmed and uppercased with Locale.US before the set lookup, so "
                // green" matches GREEN and case mapping doesn't change with the device locale.
                isPublicBroadcastAlert(it.alertId, it.hazardType, it.title, it.source) &&
                    it.severity.trim().uppercase(java.util.Locale.US) !in NON_ACTIONABLE_ALERT_SEVERITIES
            }
            .map { a ->
                ActiveAlert(
                    alertId = a.alertId,
                    hazardType = a.title,
                    hazardEn = a.title,
                    hazardSi = a.title,
                    severity = a.severity,
                    // When the residence is not in a flood zone but the alert has a
                    // known distance, scope it explicitly so the card doesn't read
                    // like a localised warning.
                    districtName = if (!floodAtRisk && a.distanceKm != null && a.distanceKm > 1.5) {
                        "Regional advisory (%.1f km away) · %s is outside flood zone".format(
                            java.util.Locale.US, a.distanceKm, resp.place.gn.nameEn
                        )
                    } else {
                        "${resp.place.gn.nameEn}, ${resp.place.ds.nameEn}"
                    },
                    issuedAt = a.issuedAt,
                    // Pass the real alert category through.
                    category = a.hazardType
                )
            }

        val fe = resp.floodExposure
        val floodExposure = if (fe != null) {
            FloodExposure(
                atRisk = fe.atRisk,
                eta = fe.etaMinutes, level = fe.predictedDepthM,
                groundMsl = fe.groundMslM, basin = fe.basin,
                gaugeId = fe.gaugeId, modelRunAt = fe.modelRunAt
            )
        } else null

        val w = resp.weather
        val cur = w?.current
        val weather = if (w != null && cur != null) {
            // A missing isDay counts as daytime. Daily icons always use the day variant.
            val isDay = cur.isDay ?: true

            // The list is capped at 24 hourly and 7 daily entries. Missing hourly values borrow
            // the current reading before using the fixed default.
            val hourlyList = (w.hourly).take(24).map { h ->
                val t = h.t.substringAfter("T", h.t).take(5).ifBlank { h.t }
                val icon = WeatherFormatters.wmoIcon(h.weatherCode, isDay, h.precipitationMm ?: 0.0)
                HourlyForecast(
                    time = t, icon = icon,
                    tempC = (h.temperatureC ?: cur.temperatureC ?: 28.0).toInt(),
                    rainMm = h.precipitationMm ?: 0.0,
                    rainProbPct = (h.precipitationProbabilityPct ?: 0.0).toInt(),
                    cloudPct = (h.cloudCoverPct ?: cur.cloudCoverPct ?: 0.0).toInt(),
                    windKph = (h.windKph ?: cur.windKph ?: 0.0).toInt(),
                    windDirDeg = (h.windDirectionDeg ?: cur.windDirectionDeg ?: 0.0).toInt(),
                    uvIndex = h.uvIndex ?: 0.0
                )
            }

            val dailyList = (w.daily).take(7).mapIndexed { i, d ->
                val dayLabel = formatDayLabel(d.date, i)
                DailyForecast(
                    date = d.date,
                    dayLabel = dayLabel,
                    icon = WeatherFormatters.wmoIcon(d.weatherCode, true, d.precipitationSumMm ?: 0.0),
                    conditionEn = WeatherFormatters.wmoConditionEn(d.weatherCode, d.precipitationSumMm ?: 0.0),
                    tempMaxC = (d.tempMaxC ?: cur.temperatureC ?: 30.0).toInt(),
                    tempMinC = (d.tempMinC ?: ((cur.temperatureC ?: 28.0) - 4)).toInt(),
                    rainSumMm = d.precipitationSumMm ?: 0.0,
                    rainProbMaxPct = (d.precipitationProbabilityMaxPct ?: 0.0).toInt(),
                    cloudMeanPct = (d.cloudCoverMeanPct ?: cur.cloudCoverPct ?: 50.0).toInt(),
                    uvIndexMax = d.uvIndexMax ?: cur.uvIndex ?: 0.0,
                    windMaxKph = (d.windMaxKph ?: cur.windKph ?: 0.0).toInt(),
                    windGustMaxKph = (d.windGustMaxKph ?: cur.windGustKph ?: 0.0).toInt(),
                    windDirDeg = (d.windDirectionDeg ?: cur.windDirectionDeg ?: 0.0).toInt(),
                    sunrise = d.sunrise,
                    sunset = d.sunset
                )
            }

            // cur.precipitationMm is only the current-interval reading; the daily
            // aggregate is the truthful "today's rain", so it is preferred.
            val todayDaily = dailyList.firstOrNull()
            // rainSumMm is already defaulted to 0.0, so cur.precipitationMm is only used when the
            // daily list is empty. 3.8 mm truncates to 3.
            val todayRainMm = (todayDaily?.rainSumMm ?: cur.precipitationMm ?: 0.0).toInt()

            WeatherSnapshot(
                temperatureC = (cur.temperatureC ?: 28.0).toInt(),
                conditionEn = WeatherFormatters.wmoConditionEn(cur.weatherCode, cur.precipitationMm ?: 0.0),
                conditionSi = WeatherFormatters.wmoConditionEn(cur.weatherCode, cur.precipitationMm ?: 0.0),
                conditionTa = WeatherFormatters.wmoConditionEn(cur.weatherCode, cur.precipitationMm ?: 0.0),
                windKph = (cur.windKph ?: 0.0).toInt(),
                todayRainMm = todayRainMm,
                humidityPct = (cur.humidityPct ?: 75.0).toInt(),
                hourly = hourlyList,
                daily = dailyList,
                feelsLikeC = cur.apparentTemperatureC?.toInt(),
                windGustKph = cur.windGustKph?.toInt(),
                windDirDeg = cur.windDirectionDeg?.toInt(),
                cloudCoverPct = cur.cloudCoverPct?.toInt(),
                uvIndex = cur.uvIndex,
                solarRadiationWm2 = cur.solarRadiationWm2?.toInt(),
                pressureHpa = cur.pressureHpa?.toInt(),
                visibilityKm = cur.visibilityKm,
                isDay = isDay,
                sunrise = cur.sunrise ?: dailyList.firstOrNull()?.sunrise,
                sunset = cur.sunset ?: dailyList.firstOrNull()?.sunset,
                weatherCode = cur.weatherCode,
                precipitationMm = cur.precipitationMm ?: 0.0,
                source = w.source.ifBlank { "Open-Meteo" }
            )
        } else null

        // A null basin becomes an empty string, not null.
        val gauges = resp.gauges.items.map { g ->
            val slopeVal = g.riseRateMPerHr ?: 0.0
            // The dead band is ±0.02 m/hr. A rate of exactly 0.02 or a missing rate reads as
            // STABLE.
            val trend = when {
                slopeVal > 0.02 -> "RISING"
                slopeVal < -0.02 -> "FALLING"
                else -> "STABLE"
            }
            RiverGaugeReading(
                id = g.gaugeId,
                nameEn = g.stationName,
                nameSi = g.stationName,
                nameTa = g.stationName,
                basin = g.basin ?: "",
                currentLevelM = g.levelM,
                alertThresholdM = g.alertM ?: (g.levelM + 1.0),
                minorThresholdM = g.minorM ?: (g.levelM + 2.0),
                majorThresholdM = g.majorM ?: (g.levelM + 3.0),
                trend = trend,
                observedAt = g.observedAt,
                series = g.series.map { it.levelM },
                forecastSeries = g.forecastSeries.map { it.levelM },
                dailyWindow = g.dailyWindow,
                // Surface the model-projected peak and trend.
                projectedPeakM = g.projectedPeakM,
                projectedTrend = g.projectedTrend,
                forecastBasis = g.forecastBasis
            )
        }

        // Apply the verified-shelter gate before mapping.
        val shelters = resp.shelters.items
            .filter { isVerifiedContextShelter(it) }
            .map { toCertifiedShelterItem(it, resp.place.district.nameEn, resp.place.gn.nameEn) }

        // The timestamp is the device clock at conversion time, in seconds, not a server time.
        // Offline is set when the server marks the data stale or the local flag is set.
        val freshness = FreshnessMetadata(
            timestampS = System.currentTimeMillis() / 1000L,
            isOffline = resp.freshness.stale || isOffline,
            nodeId = resp.nodeId
        )

        // Pass through the server-supplied delisted-hazard count and summary.
        return PublicContext(
            place = place,
            activeAlerts = alerts,
            floodExposure = floodExposure,
            weather = weather,
            gauges = gauges,
            shelters = shelters,
            freshness = freshness,
            delistedHazardCount = resp.shelters.delistedHazardCount,
            delistedHazardSummary = resp.shelters.activeHazardSummary,
            citizenElevationM = resp.shelters.citizenElevationM,
            emergencyNumbers = resp.relayNumbers,
            verifiedIncidents = resp.verifiedIncidents
        )
    }

}
