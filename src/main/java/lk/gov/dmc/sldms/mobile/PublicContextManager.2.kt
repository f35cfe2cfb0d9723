package lk.gov.dmc.sldms.mobile

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import lk.gov.dmc.sldms.mobile.core.SwarmClient
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.OfflinePlaceResolver
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

/**
 * Process-wide holder of the latest public context and its fetch state. Fields are volatile
 * because results are written from callback threads.
 */
object PublicContextManager {
    @Volatile private var currentContext: PublicContextResponse? = null
    @Volatile private var isFetching = false
    @Volatile private var lastError: String? = null
    @Volatile private var lastFetchedLat: Double? = null
    @Volatile private var lastFetchedLon: Double? = null
    @Volatile private var isOffline = false
    @Volatile private var offlineRelativeTime: String? = null

    /**
     * Each request takes the next number. A result whose number is below the current value belongs
     * to a superseded request and must not overwrite shared state.
     */
    private val requestSeq = AtomicLong(0)

    // Direct weather snapshots keyed by lat,lon at 2-decimal resolution (~1.1 km cell),
    // paired with the time they were stored.
    private val openMeteoCache = ConcurrentHashMap<String, Pair<Long, WeatherSnapshot>>()

    fun formatPlaceSubtitle(context: PublicContextResponse?, lang: String): String {
        if (context == null) return "Locating via GPS..."
        val base = formatPlaceChip(context, lang)
        val msl = context.floodExposure?.groundMslM
        // Zero or negative elevations are left out. For example, 4.5 gives "(+4.50m MSL)".
        return if (msl != null && msl > 0.0) {
            "$base (+${String.format(Locale.US, "%.2f", msl)}m MSL)"
        } else base
    }

    fun formatRelativeTime(isoString: String?): String {
        if (isoString.isNullOrBlank()) return "just now"
        return try {
            // Drops fractional seconds and the trailing Z so the fixed pattern can parse the text.
            // For example, "2024-01-01T10:00:00.123Z" becomes "2024-01-01T10:00:00".
            val clean = isoString.substringBefore(".").substringBefore("Z")
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val then = sdf.parse(clean) ?: return "recently"
            // A timestamp in the future gives a negative difference, which shows as "just now".
            val diffMs = System.currentTimeMillis() - then.time
            val diffSec = diffMs / 1000
            when {
                diffSec < 60L -> "just now"
                // Integer division truncates, so 90 s shows as "1m ago" and 7199 s as "1h ago".
                diffSec < 3600L -> "${diffSec / 60}m ago"
                diffSec < 86400L -> "${diffSec / 3600}h ago"
                else -> "${diffSec / 86400}d ago"
            }
        } catch (_: Throwable) { "recently" }
    }

    /**
     * This overload skips loading persisted nodes and bundled geo units.
     */
    fun fetchContext(
        lat: Double,
        lon: Double,
        baseUrl: String = "https://node1.relief.example",
        onComplete: ((Result<PublicContextResponse>) -> Unit)? = null,
    ) {
        fetchContextInternal(lat, lon, baseUrl, onComplete)
    }

    fun fetchContext(
        lat: Double,
        lon: Double,
        appContext: Context?,
        baseUrl: String = "https://node1.relief.example",
        onComplete: ((Result<PublicContextResponse>) -> Unit)? = null,
    ) {
        if (appContext != null) {
            SwarmNodeRouter.ensurePersistedNodesLoaded(appContext)
            if (!GeoUnitsRepository.isBundledLoaded()) {
                // Loading runs in the background and is not awaited, so this fetch may still
                // resolve offline without the bundled units.
                Thread { GeoUnitsRepository.initialize(appContext) }.start()
            }
        }
        fetchContextInternal(lat, lon, baseUrl, onComplete)
    }

    private fun resolveOfflineContextWithBundledGeoUnits(lat: Double, lon: Double): PublicContextResponse? {
        val offlinePoly = OfflinePlaceResolver.createOfflineContextResponse(lat, lon) ?: return null
        // Only polygon-cache results are upgraded, and only once the bundled units are loaded.
        // Other sources are returned as they are.
        if (offlinePoly.place.source == "offline_polygon_cache" && GeoUnitsRepository.isBundledLoaded()) {
            val hierarchy = GeoUnitsRepository.resolveAdminHierarchyByCoordsInstant(lat, lon)
            if (hierarchy != null) {
                val (distUnit, dsUnit, gnUnit) = hierarchy
                val upgradedPlace = ContextPlace(
                    district = AdminUnit(distUnit.pcode, distUnit.nameEn, distUnit.nameSi, distUnit.nameTa, "district"),
                    ds = AdminUnit(dsUnit.pcode, dsUnit.nameEn, dsUnit.nameSi, dsUnit.nameTa, "ds"),
                    gn = AdminUnit(gnUnit.pcode, gnUnit.nameEn, gnUnit.nameSi, gnUnit.nameTa, "gn"),
                    source = "offline_bundled_gn",
                    updatedAt = offlinePoly.place.updatedAt,
                )
                return offlinePoly.copy(
                    query = ContextQuery(lat = lat, lon = lon, gn = gnUnit.pcode),
                    place = upgradedPlace,
                )
            }
        }
        // Fills in missing query coordinates and the GN code. The same-area check in the offline
        // fallback reads query.lat and query.lon.
        return offlinePoly.copy(
            query = ContextQuery(
                lat = offlinePoly.query?.lat ?: lat,
                lon = offlinePoly.query?.lon ?: lon,
                gn = offlinePoly.query?.gn ?: offlinePoly.place.gn.pcode,
            )
        )
    }

    fun snapshotToContextWeather(snap: WeatherSnapshot, lat: Double, lon: Double): ContextWeather {
        // sampledAt records when the conversion happened, not when the snapshot was fetched.
        val nowIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        return ContextWeather(
            bundle = String.format(Locale.US, "om-%.2f,%.2f", lat, lon),
            distanceKm = 0.0,
            current = WeatherCurrent(
                tempC = snap.tempC,
                rainMm = snap.precipCurrentMm,
                windKmh = snap.windKmh,
                windGustKmh = snap.windGustKmh?.toDouble(),
                humidityPct = snap.humidityPct,
                weatherCode = snap.weatherCode,
                feelsLikeC = snap.feelsLikeC?.toDouble(),
                cloudCoverPct = snap.cloudCoverPct?.toDouble(),
                pressureHpa = snap.pressureHpa?.toDouble(),
                windDirectionDeg = snap.windDirectionDeg?.toDouble(),
                uvIndex = snap.uvIndex,
                solarRadiationWm2 = snap.solarRadiationWm2?.toDouble(),
                visibilityKm = snap.visibilityKm,
                isDay = snap.isDay,
                sunrise = snap.sunrise,
                sunset = snap.sunset,
            ),
            hourly = snap.hourly.map { h ->
                WeatherHourly(
                    hourLabel = h.hourLabel,
                    tempC = h.tempC,
                    rainMm = h.rainMm,
                    windKmh = h.windKmh,
                    rainProbPct = h.rainProbPct,
                    cloudCoverPct = h.cloudCoverPct,
                    windDirectionDeg = h.windDirectionDeg,
                    uvIndex = h.uvIndex,
                )
            },
            daily = snap.daily.map { d ->
                WeatherDaily(
                    date = d.date,
                    tempMaxC = d.tempMaxC,
                    tempMinC = d.tempMinC,
                    rainSumMm = d.rainSumMm,
                    rainProbPct = d.rainProbPct,
                    cloudCoverPct = d.cloudCoverPct,
                    uvIndexMax = d.uvIndexMax,
                    windMaxKmh = d.windMaxKmh,
                    windGustMaxKmh = d.windGustMaxKmh,
                    windDirectionDeg = d.windDirectionDeg,
                    sunrise = d.sunrise,
                    sunset = d.sunset,
                )
            },
            source = snap.source ?: "open-meteo:direct",
            sampledAt = nowIso,
        )
    }

    private fun getCachedDirectContextWeather(lat: Double, lon: Double): ContextWeather? {
        // Rounding to two decimals makes nearby points share an entry. For example, 6.9271,79.8612
        // becomes "6.93,79.86".
        val key = String.format(Locale.US, "%.2f,%.2f", lat, lon)
        val entry = openMeteoCache[key] ?: return null
        // Entries expire after 15 minutes (900000 ms).
        if (System.currentTimeMillis() - entry.first >= 15 * 60 * 1000L) return null
        return snapshotToContextWeather(entry.second, lat, lon)
    }

    private fun handleOfflineContextFallback(
        mySeq: Long,
        lat: Double,
        lon: Double,
        client: SwarmClient,
        failureException: Exception,
        onComplete: ((Result<PublicContextResponse>) -> Unit)?,
    ) {
        // The stored server payload is tried first. On-device polygon resolution is used only if
        // there is no cached entry or it fails to parse.
        val cached = client.getCachedContext(lat, lon)
        if (cached != null) {
            try {
                val rawParsed = parseContextJson(cached.payloadJson)
                val parsed = rawParsed.copy(
                    query = ContextQuery(
                        lat = rawParsed.query?.lat ?: cached.lat,
                        lon = rawParsed.query?.lon ?: cached.lon,
                        gn = rawParsed.query?.gn ?: rawParsed.place.gn.pcode,
                    )
                )
                // A newer request has started: report the result without touching shared state
                if (mySeq < requestSeq.get()) {
                    onComplete?.invoke(Result.success(parsed))
                    return
                }
                // A cached payload counts as offline data but clears lastError.
                currentContext = parsed
                lastFetchedLat = lat
                lastFetchedLon = lon
                lastError = null
                isFetching = false
                isOffline = true
                offlineRelativeTime = cached.relativeUpdatedTime()
                notifyListeners()
                onComplete?.invoke(Result.success(parsed))
                return
            } catch (_: Exception) {
                // Parse failed, fall through to raw offline polygon lookup
            }
        }

        // Every write below is preceded by this staleness check, so a superseded request can only
        // report through its callback.
        if (mySeq < requestSeq.get()) {
            onComplete?.invoke(Result.failure(failureException))
            return
        }

        val prev = currentContext
        val prevLat = prev?.query?.lat
        val prevLon = prev?.query?.lon
        // Within 2.5 km of the previous context, its data can fill gaps in the offline result
        val sameAreaAsPrev = prev != null && prevLat != null && prevLon != null &&
            haversineDistanceKm(lat, lon, prevLat, prevLon) <= 2.5

        val offlinePoly = resolveOfflineContextWithBundledGeoUnits(lat, lon)

        var triggerDirectLocalWeather = false

        if (offlinePoly != null) {
            val resultPoly = if (sameAreaAsPrev) {
                // sameAreaAsPrev is only true when prev is non-null.
                val prevNonNull = prev!!
                offlinePoly.copy(
                    verifiedIncidents = offlinePoly.verifiedIncidents.ifEmpty { prevNonNull.verifiedIncidents },
                    shelters = if (offlinePoly.shelters.items.isNotEmpty()) offlinePoly.shelters else prevNonNull.shelters,
                    weather = offlinePoly.weather ?: prevNonNull.weather,
                    gauges = if (offlinePoly.gauges.items.isNotEmpty()) offlinePoly.gauges else prevNonNull.gauges,
                    alerts = if (offlinePoly.alerts.items.isNotEmpty()) offlinePoly.alerts else prevNonNull.alerts,
                    floodExposure = offlinePoly.floodExposure ?: prevNonNull.floodExposure,
                )
            } else {
                val directWx = getCachedDirectContextWeather(lat, lon)
                if (directWx == null) triggerDirectLocalWeather = true
                // In a different area, the previous context's shelters, gauges, alerts and
                // incidents would be wrong for this location, so they are emptied.
                offlinePoly.copy(
                    shelters = ContextShelters(items = emptyList(), source = offlinePoly.place.source, updatedAt = null),
                    gauges = ContextGauges(items = emptyList(), source = offlinePoly.place.source, updatedAt = null),
                    alerts = ContextAlerts(items = emptyList(), source = offlinePoly.place.source, updatedAt = null),
                    weather = directWx,
                    floodExposure = null,
                    verifiedIncidents = emptyList(),
                )
            }
            if (mySeq < requestSeq.get()) {
                onComplete?.invoke(Result.failure(failureException))
                return
            }
            currentContext = resultPoly
            lastFetchedLat = lat
            lastFetchedLon = lon
            offlineRelativeTime = "Offline · Area resolved on device"
        } else {
            if (mySeq < requestSeq.get()) {
                onComplete?.invoke(Result.failure(failureException))
                return
            }
            // No area was resolved, so currentContext keeps its previous value.
            offlineRelativeTime = null
        }
        lastError = failureException.message
        isFetching = false
        isOffline = true
        notifyListeners()

        if (triggerDirectLocalWeather) {
            // The reply arrives later and patches only the weather. It is dropped if a newer
            // request has started by then.
            fetchDirectOpenMeteoWeather(lat, lon) { snapshot ->
                if (mySeq < requestSeq.get()) return@fetchDirectOpenMeteoWeather
                val ctx = currentContext ?: return@fetchDirectOpenMeteoWeather
                currentContext = ctx.copy(weather = snapshotToContextWeather(snapshot, lat, lon))
                notifyListeners()
            }
        }

        // The caller gets the original failure even when an offline area was resolved. The shared
        // state already holds the offline result.
        onComplete?.invoke(Result.failure(failureException))
    }
}
