package lk.gov.dmc.sldms.mobile

import android.content.Context
import android.util.TypedValue
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets
import lk.gov.dmc.sldms.mobile.core.LocationCoordinateUtils
import lk.gov.dmc.sldms.mobile.core.SwarmClient
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.DailyForecast
import lk.gov.dmc.sldms.mobile.data.FloodExposure
import lk.gov.dmc.sldms.mobile.data.FreshnessMetadata
import lk.gov.dmc.sldms.mobile.data.GaugeDailyWindowItem
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.HourlyForecast
import lk.gov.dmc.sldms.mobile.data.OfflinePlaceResolver
import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.ResolvedPlace
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.data.VerifiedIncidentItem
import lk.gov.dmc.sldms.mobile.data.WeatherFormatters
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

/**
 * A single shared instance, so all state here is process-wide: every screen that reads
 * currentContext sees the same value and the same listener list.
 */
object PublicContextManager {

    /**
     * Radius in km within which an offline fallback may borrow shelters, gauges, alerts, weather,
     * flood exposure and incidents from the previous context. It is compared with the haversine
     * distance in handleOfflineContextFallback.
     */
    private const val SAME_AREA_CARRYOVER_RADIUS_KM = 2.5

    /**
     * Callbacks run by notifyListeners. The list is guarded by synchronizing on itself, because
     * add, remove and notify can come from different threads.
     */
    private val listeners = mutableListOf<(PublicContextResponse?) -> Unit>()
    /**
     * When non-null, fetchContextInternal returns this response at once instead of using the
     * network. setMockContext sets it and resetMock clears it.
     */
    private var mockContext: PublicContextResponse? = null

    private val NON_ACTIONABLE_ALERT_SEVERITIES = setOf("INFO", "GREEN", "NORMAL", "ALL_CLEAR")
    /**
     * Severities that isActionableHazardAlert accepts for banners. Any value outside this set,
     * including an unknown one, is treated as not actionable.
     */
    private val ACTIONABLE_ALERT_SEVERITIES = setOf(
        "CRITICAL", "EXTREME", "EMERGENCY", "RED", "EVACUATE", "WARNING", "SEVERE", "ORANGE",
        "DANGER", "MAJOR", "WATCH", "AMBER", "YELLOW",
    )

    /** Cached weather snapshots keyed by location, paired with the time they were stored. */
    internal val openMeteoCache = ConcurrentHashMap<String, Pair<Long, WeatherSnapshot>>()

    /** Replaces the direct weather fetch when set; reset by [resetMock]. */
    var directWeatherFetcherOverride: ((Double, Double, (WeatherSnapshot?) -> Unit) -> Unit)? = null

    @Volatile
    var currentContext: PublicContextResponse? = null
        internal set

    /**
     * Set to true when a network fetch starts. It returns to false only when that fetch's result
     * or its offline fallback is accepted. A superseded request returns early and leaves the flag
     * for the newer request to clear.
     */
    @Volatile
    var isFetching: Boolean = false
        private set

    @Volatile
    var lastFetchedLat: Double? = null
        private set

    @Volatile
    var lastFetchedLon: Double? = null
        private set

    /**
     * Message of the failure that led to the current offline fallback. It is cleared when an
     * online fetch or a cached-context load is accepted.
     */
    @Volatile
    var lastError: String? = null
        private set

    /** True when [currentContext] was loaded while offline. */
    @Volatile
    var isOffline: Boolean = false
        private set

    /** When offline, relative text for the time of the shown context. Null otherwise. */
    @Volatile
    var offlineRelativeTime: String? = null
        private set

    /** Request sequence number, bumped when the context is replaced. */
    internal val requestSeq = AtomicLong(0L)

    /**
     * Lets callers capture the sequence before starting work and compare it later, the way the
     * fetch paths compare their own mySeq against requestSeq.
     */
    fun currentRequestSeq(): Long = requestSeq.get()

    /**
     * Used for the same-area carryover check in the offline fallback. The distance maths lives in
     * LocationCoordinateUtils.
     */
    fun haversineDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        LocationCoordinateUtils.haversineKm(lat1, lon1, lat2, lon2)

    /**
     * The sequence is bumped first so that a network fetch still in flight finds itself stale and
     * does not overwrite the mock. Passing null clears both the mock and the current context.
     */
    fun setMockContext(mock: PublicContextResponse?) {
        requestSeq.incrementAndGet()
        mockContext = mock
        currentContext = mock
        lastFetchedLat = mock?.query?.lat
        lastFetchedLon = mock?.query?.lon
        isOffline = false
        offlineRelativeTime = null
        notifyListeners()
    }

    /**
     * Returns the manager to its starting state. It also drops the weather override and the
     * weather cache, so the next weather lookup goes back to the network.
     */
    fun resetMock() {
        // The sequence is bumped, so any request started earlier is seen as stale.
        requestSeq.incrementAndGet()
        directWeatherFetcherOverride = null
        // Without this, fetchDirectOpenMeteoWeather could keep answering from entries stored
        // before the reset for up to 15 minutes.
        openMeteoCache.clear()
        mockContext = null
        currentContext = null
        lastFetchedLat = null
        lastFetchedLon = null
        lastError = null
        isOffline = false
        offlineRelativeTime = null
        notifyListeners()
    }

    /**
     * The duplicate check uses the lambda's equals, which is identity for lambdas. The same
     * instance is added once, but a separately created lambda with the same body counts as a
     * different listener.
     */
    fun addListener(listener: (PublicContextResponse?) -> Unit) {
        synchronized(listeners) {
            if (listener !in listeners) listeners.add(listener)
        }
    }

    /**
     * Needs the same instance that was passed to addListener. Removing an unknown listener does
     * nothing.
     */
    fun removeListener(listener: (PublicContextResponse?) -> Unit) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    /**
     * The list is copied under the lock and the copy is called outside it. A listener can
     * therefore add or remove listeners during its callback without a deadlock or a
     * concurrent-modification error.
     */
    internal fun notifyListeners() {
        val snapshot = synchronized(listeners) { listeners.toList() }
        // Each listener receives currentContext as read at its own call. An exception thrown by
        // one listener is swallowed, so the remaining listeners still run.
        snapshot.forEach { runCatching { it.invoke(currentContext) } }
    }

    /**
     * Splits minutes into hours and remaining minutes: 135 gives "2h 15m", 120 gives "2h", 45
     * gives "45m" and 0 gives "< 1m". Null or negative input yields an empty string.
     */
    fun formatEta(etaMinutes: Int?): String {
        if (etaMinutes == null || etaMinutes < 0) return ""
        val h = etaMinutes / 60
        val m = etaMinutes % 60
        return when {
            h > 0 && m > 0 -> "${h}h ${m}m"
            h > 0 -> "${h}h"
            m > 0 -> "${m}m"
            else -> "< 1m"
        }
    }

    /**
     * Gate applied to raw shelter JSON in parseContextJson before any field is read. The shelter
     * must be marked DMC_CERTIFIED, any given certification stage or structural safety must equal
     * the accepted value, and the id, name and phone checks below must pass.
     */
    private fun isVerifiedContextShelterObject(shObj: JsonAst.JsonNode.ObjectNode): Boolean {
        // A missing status becomes an empty string, which fails the comparison, so a shelter
        // without verification_status is dropped.
        if (shObj.getString("verification_status")?.trim().orEmpty() != "DMC_CERTIFIED") return false
        val stage = shObj.getString("certification_stage")?.trim()
        // An absent or blank stage is accepted; only a stage that is present and different rejects
        // the shelter. The structural check below follows the same rule.
        if (!stage.isNullOrEmpty() && stage != "DMC_CERTIFIED") return false
        val structural = shObj.getString("structural_safety")?.trim()
        if (!structural.isNullOrEmpty() && structural != "PASSED") return false
        val id = shObj.getString("shelter_id")?.trim().orEmpty()
        // Blank ids and ids with the osm- prefix in any case are rejected. parseContextJson relies
        // on this when it reads shelter_id with !! afterwards.
        if (id.isEmpty() || id.startsWith("osm-", ignoreCase = true)) return false
        val rawName = shObj.getString("name")?.trim().orEmpty()
        // This check also guarantees that the later !! on name finds a value.
        if (rawName.isEmpty() || isDemoLabel(rawName)) return false
        // contact_phone wins over phone when both exist. Only the exact trimmed value 117 rejects
        // the shelter.
        val phone = (shObj.getString("contact_phone") ?: shObj.getString("phone"))?.trim()
        if (phone == "117") return false
        return true
    }

    /**
     * Accepts the ratio either as text, returned trimmed, or as a number, formatted as "SPHERE
     * 1:n". A numeric 20 becomes "SPHERE 1:20" and 20.5 becomes "SPHERE 1:20.5".
     */
    internal fun parseSphereToiletRatio(shObj: JsonAst.JsonNode.ObjectNode): String? {
        val s = shObj.getString("sphere_toilet_ratio")?.trim()
        if (!s.isNullOrEmpty()) {
            val lower = s.lowercase(Locale.US)
            // Text values of 999, or text ending in :999 or containing 1:999, return null, exactly
            // as a missing value would.
            if (lower == "999" || lower.endsWith(":999") || lower.contains("1:999")) return null
            return s
        }
        // Reached when no non-blank text was found. It reads the same key again, this time as a
        // number.
        val n = shObj.getDouble("sphere_toilet_ratio") ?: return null
        // Zero, negative values and values of 900 or more are discarded.
        if (n <= 0 || n >= 900) return null
        // Whole numbers drop the decimal part; other values keep one decimal, so 12.34 becomes
        // 12.3.
        val fmt = if (n % 1.0 == 0.0) n.toInt().toString() else String.format(Locale.US, "%.1f", n)
        return "SPHERE 1:$fmt"
    }

    /**
     * Accepts facilities either as an array of names, kept as trimmed non-empty strings, or as an
     * object of booleans in which only keys set to true are listed. With neither form present, the
     * result is empty.
     */
    internal fun parseFacilitiesList(shObj: JsonAst.JsonNode.ObjectNode): List<String> {
        val arr = shObj.getArray("facilities")
        if (arr != null) {
            return arr.mapNotNull { it.asString()?.trim()?.takeIf { s -> s.isNotEmpty() } }
        }
        val obj = shObj.getObject("facilities") ?: return emptyList()
        val map = mapOf(
            "water" to "Clean Water",
            "toilets" to "Toilets",
            "power" to "Power",
            "kitchen" to "Kitchen",
            "accessible" to "Accessible",
            "medical_bay" to "Medical Bay",
            "gender_separated_wash" to "Gender-Separated WASH",
            "backup_generator" to "Backup Generator",
        )
        // Known keys map to fixed labels. Any other key set to true is title-cased from snake
        // case, so "solar_panel" becomes "Solar Panel". Values that are not boolean true,
        // including the string "true", are skipped.
        return obj.map.entries.mapNotNull { (k, v) ->
            if ((v as? JsonAst.JsonNode.BooleanNode)?.value != true) return@mapNotNull null
            map[k] ?: k.replace('_', ' ').split(' ').filter { it.isNotEmpty() }.joinToString(" ") { w ->
                w.replaceFirstChar { c -> c.uppercaseChar() }
            }
        }
    }

    /** A shelter counts as verified only if DMC certified, structurally passed, and not an OSM, demo or hotline entry. */
    fun isVerifiedContextShelter(s: ContextShelterItem): Boolean {
        // Mirrors the JSON gate on the parsed item. ContextShelterItem carries no certification
        // stage, so that check has no counterpart here. Shelters synthesised from EMNet messages
        // pass when their name is non-blank and not a demo label.
        if (s.verificationStatus.trim() != "DMC_CERTIFIED") return false
        val st = s.structuralSafety?.trim()
        if (!st.isNullOrEmpty() && st != "PASSED") return false
        val id = s.shelterId.trim()
        if (id.isEmpty() || id.startsWith("osm-", ignoreCase = true)) return false
        if (s.name.isBlank() || isDemoLabel(s.name)) return false
        if (s.phone?.trim() == "117") return false
        return true
    }

    /**
     * Maps a parsed shelter into the UI shelter type. All three language names receive the single
     * name, and the district and GN names come from the caller because the shelter item does not
     * carry them.
     */
    fun toCertifiedShelterItem(
        s: ContextShelterItem,
        districtName: String,
        gnName: String,
    ): CertifiedShelterItem {
        // The certification code falls back to a fixed label for certified shelters and to an
        // empty string otherwise.
        val code = s.shelterCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (s.verificationStatus == "DMC_CERTIFIED") "DMC Certified" else ""
        // Route status prefers routeStatus and falls back to the general status. If both are
        // blank, the result is null.
        val effRouteStatus = s.routeStatus?.trim()?.takeIf { it.isNotEmpty() }
            ?: s.status?.trim()?.takeIf { it.isNotEmpty() }
        // Elevation above sea level prefers elevationMsl, then elevationM. A zero or negative
        // value becomes null, so 0.0 from a missing reading is not shown as sea level.
        val effElevMsl = (s.elevationMsl ?: s.elevationM)?.takeIf { it > 0.0 }
        return CertifiedShelterItem(
            id = s.shelterId,
            nameEn = s.name,
            nameSi = s.name,
            nameTa = s.name,
            district = districtName,
            gnDivision = gnName,
            latitude = s.lat,
            longitude = s.lon,
            capacity = s.capacity,
            currentOccupancy = s.occupancy,
            contactPhone = s.phone,
            dmcCertified = isVerifiedContextShelter(s),
            certificationCode = code,
            routeStatus = effRouteStatus,
            distanceKm = s.distanceKm,
            sphereToiletRatio = s.sphereToiletRatio,
            potableWaterLiters = s.potableWaterLiters,
            facilities = s.facilities,
            elevationM = s.elevationM ?: effElevMsl,
            higherGround = s.higherGround,
            routeDistanceKm = s.routeDistanceKm,
            routeDurationMin = s.routeDurationMin,
            routeSafe = s.routeSafe,
            routeSource = s.routeSource,
            routeGeometry = s.routeGeometry,
            verificationStatus = s.verificationStatus,
            structuralSafety = s.structuralSafety,
            shelterCode = s.shelterCode,
            shelterType = s.shelterType,
            elevationMsl = effElevMsl,
            handM = s.handM,
            phiSanitationStatus = s.phiSanitationStatus,
            roadAccessClass = s.roadAccessClass,
            waterBurnRateLpd = s.waterBurnRateLpd,
            rationsDaysRemaining = s.rationsDaysRemaining,
            medicalSupplyStatus = s.medicalSupplyStatus,
            toiletsTotal = s.toiletsTotal,
            septicBackflowSafe = s.septicBackflowSafe,
        )
    }

    /**
     * Builds "GN · DS" in the requested language and falls back to English per unit when the local
     * name is missing. If only one name is non-blank it is shown alone. With neither name, or with
     * no context, the GPS placeholder is returned. Any language other than si or ta uses English.
     */
    fun formatPlaceChip(context: PublicContextResponse?, lang: String = "en"): String {
        if (context == null) return "Locating via GPS..."
        val gn = context.place.gn
        val ds = context.place.ds

        val gnName = when (lang) {
            "si" -> gn.nameSi ?: gn.nameEn
            "ta" -> gn.nameTa ?: gn.nameEn
            else -> gn.nameEn
        }
        val dsName = when (lang) {
            "si" -> ds.nameSi ?: ds.nameEn
            "ta" -> ds.nameTa ?: ds.nameEn
            else -> ds.nameEn
        }

        return if (gnName.isNotBlank() && dsName.isNotBlank()) {
            "$gnName · $dsName"
        } else if (gnName.isNotBlank()) {
            gnName
        } else if (dsName.isNotBlank()) {
            dsName
        } else {
            "Locating via GPS..."
        }
    }

    /**
     * Appends the ground height from flood exposure with two decimals, so 7.5 adds " (+7.50m
     * MSL)". A zero, negative or missing height leaves the chip text unchanged.
     */
    fun formatPlaceSubtitle(context: PublicContextResponse?, lang: String): String {
        if (context == null) return "Locating via GPS..."
        val base = formatPlaceChip(context, lang)
        val msl = context.floodExposure?.groundMslM
        return if (msl != null && msl > 0.0) {
            "$base (+${String.format(Locale.US, "%.2f", msl)}m MSL)"
        } else base
    }

    /**
     * Parses the timestamp as UTC and buckets its age: 59 s gives "just now", 150 s gives "2m
     * ago", 7200 s gives "2h ago" and 200000 s gives "2d ago". A parse failure or any thrown error
     * gives "recently".
     */
    fun formatRelativeTime(isoString: String?): String {
        if (isoString.isNullOrBlank()) return "just now"
        return try {
            // Cutting at the first dot drops fractional seconds, and cutting at Z removes the UTC
            // marker. What remains is the yyyy-MM-ddTHH:mm:ss form that the pattern below expects.
            val clean = isoString.substringBefore(".").substringBefore("Z")
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val then = sdf.parse(clean) ?: return "recently"
            // A timestamp in the future gives a negative difference. That falls into the first
            // bucket and reads "just now".
            val diffMs = System.currentTimeMillis() - then.time
            val diffSec = diffMs / 1000
            when {
                diffSec < 60L -> "just now"
                diffSec < 3600L -> "${diffSec / 60}m ago"
                diffSec < 86400L -> "${diffSec / 3600}h ago"
                else -> "${diffSec / 86400}d ago"
            }
        } catch (_: Throwable) { "recently" }
    }

    /**
     * Plain entry point. Results arrive through onComplete on a background thread, except in mock
     * mode, where onComplete runs on the caller's thread before this returns.
     */
    fun fetchContext(
        lat: Double,
        lon: Double,
        baseUrl: String = "https://node1.relief.example",
        onComplete: ((Result<PublicContextResponse>) -> Unit)? = null,
    ) {
        fetchContextInternal(lat, lon, baseUrl, onComplete)
    }

    /**
     * Variant that first makes sure the persisted swarm nodes are loaded and starts loading the
     * bundled GN data on a separate thread. The fetch does not wait for that loading, so an early
     * offline fallback may run before the bundled data is ready.
     */
    fun fetchContext(
        lat: Double,
        lon: Double,
        appContext: Context?,
        baseUrl: String = "https://node1.relief.example",
        onComplete: ((Result<PublicContextResponse>) -> Unit)? = null,
    ) {
        if (appContext != null) {
            SwarmNodeRouter.ensurePersistedNodesLoaded(appContext)
            // No new loader is started when the bundled data is already loaded.
            if (!GeoUnitsRepository.isBundledLoaded) {
                Thread { GeoUnitsRepository.initialize(appContext) }.start()
            }
        }
        fetchContextInternal(lat, lon, baseUrl, onComplete)
    }

    /**
     * Gets an offline response from OfflinePlaceResolver. When that response came from the polygon
     * cache and the bundled GN data is loaded, its place is replaced by the district, DS and GN
     * found by coordinates in the bundled data. Returns null when the resolver has nothing.
     */
    private fun resolveOfflineContextWithBundledGeoUnits(lat: Double, lon: Double): PublicContextResponse? {
        val offlinePoly = OfflinePlaceResolver.createOfflineContextResponse(lat, lon) ?: return null
        // Only the polygon-cache source is upgraded. Responses the resolver built from other
        // sources keep their own place.
        if (offlinePoly.place.source == "offline_polygon_cache" && GeoUnitsRepository.isBundledLoaded) {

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
                // The query is given the request coordinates and the bundled GN pcode, so later
                // code keys to the upgraded GN rather than the cached polygon.
                return offlinePoly.copy(
                    query = ContextQuery(lat = lat, lon = lon, gn = gnUnit.pcode),
                    place = upgradedPlace,
                )
            }
        }
        // Without an upgrade, missing query fields are filled from the request coordinates and
        // from the place's GN pcode.
        return offlinePoly.copy(
            query = ContextQuery(
                lat = offlinePoly.query?.lat ?: lat,
                lon = offlinePoly.query?.lon ?: lon,
                gn = offlinePoly.query?.gn ?: offlinePoly.place.gn.pcode,
            )
        )
    }

    /**
     * Converts a WeatherSnapshot from the direct weather path back into the server weather shape,
     * so it can sit inside a PublicContextResponse. The distance is 0 because the snapshot
     * describes the point itself.
     */
    fun snapshotToContextWeather(snap: WeatherSnapshot, lat: Double, lon: Double): ContextWeather {
        // updatedAt records when the conversion happened, not when the snapshot was fetched.

        val nowIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        // The point id uses coordinates rounded to two decimals: 7.2906, 80.6337 gives
        // "om-7.29,80.63", which matches the weather cache key with a prefix.
        return ContextWeather(
            pointId = String.format(Locale.US, "om-%.2f,%.2f", lat, lon),
            distanceKm = 0.0,
            current = WeatherCurrent(
                temperatureC = snap.tempC.toDouble(),
                precipitationMm = snap.precipCurrentMm,
                windKph = snap.windKmh.toDouble(),
                windGustKph = snap.windGustKmh?.toDouble(),
                humidityPct = snap.humidityPct.toDouble(),
                weatherCode = snap.weatherCode,
                apparentTemperatureC = snap.feelsLikeC?.toDouble(),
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
                    t = h.hourLabel,
                    temperatureC = h.tempC.toDouble(),
                    precipitationMm = h.rainMm,
                    windKph = h.windKmh.toDouble(),
                    precipitationProbabilityPct = h.rainProbPct.toDouble(),
                    cloudCoverPct = h.cloudCoverPct.toDouble(),
                    windDirectionDeg = h.windDirectionDeg.toDouble(),
                    uvIndex = h.uvIndex,
                )
            },
            daily = snap.daily.map { d ->
                WeatherDaily(
                    date = d.date,
                    tempMaxC = d.tempMaxC.toDouble(),
                    tempMinC = d.tempMinC.toDouble(),
                    precipitationSumMm = d.rainSumMm,
                    precipitationProbabilityMaxPct = d.rainProbPct.toDouble(),
                    cloudCoverMeanPct = d.cloudCoverPct.toDouble(),
                    uvIndexMax = d.uvIndexMax,
                    windMaxKph = d.windMaxKmh.toDouble(),
                    windGustMaxKph = d.windGustMaxKmh.toDouble(),
                    windDirectionDeg = d.windDirectionDeg.toDouble(),
                    sunrise = d.sunrise,
                    sunset = d.sunset,
                )
            },
            source = snap.source ?: "open-meteo:direct",
            updatedAt = nowIso,
        )
    }

    /**
     * Reads the weather cache without starting a fetch. The key rounds to two decimals, so points
     * that round to the same 0.01° share an entry. Entries 15 minutes old or older are ignored.
     */
    private fun getCachedDirectContextWeather(lat: Double, lon: Double): ContextWeather? {
        val key = String.format(Locale.US, "%.2f,%.2f", lat, lon)
        val entry = openMeteoCache[key] ?: return null
        if (System.currentTimeMillis() - entry.first >= OPEN_METEO_CACHE_TTL_MS) return null
        return snapshotToContextWeather(entry.second, lat, lon)
    }

    /**
     * Runs on the fetch thread after the server call failed. It first tries the context that
     * SwarmClient cached for these coordinates. If that is missing or cannot be parsed, it builds
     * a place-only context on the device and fills its data from the previous context when within
     * the carryover radius. Each branch rechecks mySeq before writing state, and onComplete
     * receives a failure unless the cached context was used.
     */
    private fun handleOfflineContextFallback(
        mySeq: Long,
        lat: Double,
        lon: Double,
        client: SwarmClient,
        failureException: Exception,
        onComplete: ((Result<PublicContextResponse>) -> Unit)?,
    ) {
        // The cached payload is the raw server body stored by cacheContext after a successful
        // fetch, so it goes through the same parser.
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
                currentContext = parsed
                lastFetchedLat = lat
                lastFetchedLon = lon
                lastError = null
                isFetching = false
                isOffline = true
                // The relative age comes from the cache entry, so the UI can show how old the
                // offline data is.
                offlineRelativeTime = cached.relativeUpdatedTime()
                notifyListeners()
                onComplete?.invoke(Result.success(parsed))
                return
            } catch (_: Exception) {
                // Parse failed, fall through to raw offline polygon lookup
            }
        }

        // Checked again because the cache lookup and parsing took time, and a newer request may
        // have started meanwhile.
        if (mySeq < requestSeq.get()) {
            onComplete?.invoke(Result.failure(failureException))
            return
        }

        // prev is read once, so the distance check and the field carryover use the same context
        // even if another thread replaces currentContext.
        val prev = currentContext
        val prevLat = prev?.query?.lat
        val prevLon = prev?.query?.lon
        // Within 2.5 km of the previous context, its data can fill gaps in the offline result
        val sameAreaAsPrev = prev != null && prevLat != null && prevLon != null &&
            haversineDistanceKm(lat, lon, prevLat, prevLon) <= SAME_AREA_CARRYOVER_RADIUS_KM

        // Returns null when neither the polygon cache nor the bundled data can place the point.
        val offlinePoly = resolveOfflineContextWithBundledGeoUnits(lat, lon)

        // Set only when nothing is carried over and no fresh cached weather exists. The fetch
        // starts after listeners have already seen the place-only context.
        var triggerDirectLocalWeather = false

        if (offlinePoly != null) {
            // A previous context 1.8 km away is within the radius and fills gaps; one 3 km away
            // does not, and every data list is emptied instead. A non-empty offline list is kept
            // over the carried one.
            val resultPoly = if (sameAreaAsPrev) {
                // sameAreaAsPrev is true only when prev is non-null, so this assertion holds.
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
                // Outside the carryover area only cached direct weather is kept, and every other
                // data block is cleared, so figures from another place are not shown here.
                val directWx = getCachedDirectContextWeather(lat, lon)
                if (directWx == null) triggerDirectLocalWeather = true
                offlinePoly.copy(
                    shelters = ContextShelters(items = emptyList(), source = offlinePoly.place.source, updatedAt = null),
                    gauges = ContextGauges(items = emptyList(), source = offlinePoly.place.source, updatedAt = null),
                    alerts = ContextAlerts(items = emptyList(), source = offlinePoly.place.source, updatedAt = null),
                    weather = directWx,
                    floodExposure = null,
                    verifiedIncidents = emptyList(),
                )
            }
            // Stale check after the offline resolve work, before shared state is written.
            if (mySeq < requestSeq.get()) {
                onComplete?.invoke(Result.failure(failureException))
                return
            }
            currentContext = resultPoly
            lastFetchedLat = lat
            lastFetchedLon = lon
            // Fixed status text is used instead of a relative time, marking the area as resolved
            // on the device.
            offlineRelativeTime = "Offline · Area resolved on device"
        } else {
            if (mySeq < requestSeq.get()) {
                onComplete?.invoke(Result.failure(failureException))
                return
            }
            // With no offline place, currentContext stays as it was. Only the status fields below
            // record the failure.
            offlineRelativeTime = null
        }
        lastError = failureException.message
        isFetching = false
        isOffline = true
        notifyListeners()

        if (triggerDirectLocalWeather) {
            // OfflineFallbackApplier is passed as the weather callback, together with this
            // request's sequence and coordinates.
            fetchDirectOpenMeteoWeather(lat, lon, OfflineFallbackApplier(mySeq, lat, lon))
        }

        // Even when an offline context was shown, the caller receives the original failure.
        onComplete?.invoke(Result.failure(failureException))
    }

    // ── Core fetch ───────────────────────────────────────────────────────────

    private fun fetchContextInternal(
        lat: Double,
        lon: Double,
        baseUrl: String,
        onComplete: ((Result<PublicContextResponse>) -> Unit)?
    ) {
        // Mock path — synchronous.
        mockContext?.let { mock ->
            lastFetchedLat = lat; lastFetchedLon = lon
            // The mock is returned without changing currentContext or notifying listeners;
            // setMockContext has already done both.
            isOffline = false
            offlineRelativeTime = null
            onComplete?.invoke(Result.success(mock))
            return
        }

        // Assign this request an ID (invalidates any pending earlier one).
        val mySeq = requestSeq.incrementAndGet()
        // Set on the caller's thread before the worker starts, so observers can see at once that a
        // fetch is under way.
        isFetching = true

        Thread {
            // Coordinates use six decimals with Locale.US, so the decimal separator is a dot
            // whatever the device locale.
            val latStr = "%.6f".format(Locale.US, lat)
            val lonStr = "%.6f".format(Locale.US, lon)
            val endpoint = "/api/v1/public/context?lat=$latStr&lon=$lonStr"

            // Use the default client instance and point it at baseUrl when a
            // non-default node is given. executeRequestWithFailover falls
            // through to other nodes automatically.
            val client = SwarmClient.defaultInstance
            if (!baseUrl.isBlank() && baseUrl != "https://node1.relief.example") {

                client.setActiveNodeUrl(baseUrl)
            }

            try {
                // A blocking network call on this worker thread. Any exception lands in the catch
                // below and goes to the offline fallback.
                val response = client.executeRequestWithFailover(endpoint)
                // Any status other than 200 goes to the fallback, even when the success flag is
                // set.
                if (response.success && response.statusCode == 200) {
                    // A body that fails to parse throws here, and the exception also reaches the
                    // offline fallback through the catch.
                    val rawContext = parseContextJson(response.body)
                    // Fill in the query from the request (and the place's pcode)
                    // where the response leaves it out.
                    val responded = rawContext.query?.lat ?: lat
                    val respondedLon = rawContext.query?.lon ?: lon
                    val respondedGn = rawContext.query?.gn ?: rawContext.place.gn.pcode
                    val context = rawContext.copy(
                        query = ContextQuery(lat = responded, lon = respondedLon, gn = respondedGn)
                    )

                    // Offline cache: persist the successful response.
                    client.cacheContext(lat, lon, response.body, context.place.updatedAt)
                    // Teach the offline resolver this place so it can answer
                    // nearest-place queries later without the network.
                    OfflinePlaceResolver.learnFromOnlinePlace(lat, lon, context.place)

                    // A newer request was issued while we were waiting: leave the state alone.
                    if (mySeq < requestSeq.get()) {
                        // The cache and the offline resolver were already updated above, so even a
                        // superseded response improves later offline lookups.
                        onComplete?.invoke(Result.success(context))
                        return@Thread
                    }

                    // The state fields are written one at a time without a lock. Listeners run
                    // only after all of them are set.
                    currentContext = context
                    lastFetchedLat = lat; lastFetchedLon = lon
                    lastError = null
                    isFetching = false
                    isOffline = false
                    offlineRelativeTime = null
                    notifyListeners()
                    onComplete?.invoke(Result.success(context))
                } else {
                    // The client's error message is preferred. Otherwise a 503, for example,
                    // produces "HTTP 503 from Swarm".
                    val errorMsg = response.errorMessage
                        ?: "HTTP ${response.statusCode} from Swarm"
                    handleOfflineContextFallback(mySeq, lat, lon, client, Exception(errorMsg), onComplete)
                }
            } catch (e: Exception) {
                handleOfflineContextFallback(mySeq, lat, lon, client, e, onComplete)
            }
        }.start()
    }

    /**
     * Parses the server context contract. place, alerts, gauges, shelters and freshness must be
     * present, or an IllegalArgumentException is thrown; query, flood exposure, weather, relay
     * numbers and incidents are optional. Alerts are filtered to public broadcasts and shelters to
     * verified entries while parsing. A present relay_numbers array is also saved through
     * RelayNumbersManager as a side effect.
     */
    fun parseContextJson(json: String): PublicContextResponse {
        val root = JsonAst.JsonParser.parse(json).asObject()
            ?: throw IllegalArgumentException("Root must be a JSON object")

        // A missing contract version defaults to 3.0.0, and a missing node id to an empty string.
        val contractVersion = root.getString("contract_version") ?: "3.0.0"
        val nodeId = root.getString("node_id") ?: ""

        // Query
        var query: ContextQuery? = null
        val queryNode = root.getObject("query")
        if (queryNode != null) {
            val lat = queryNode.getDouble("lat")
            val lon = queryNode.getDouble("lon")
            val gn = queryNode.getString("gn")
            // The query object is kept even when all three of its fields are null.
            query = ContextQuery(lat, lon, gn)
        }

        // Place
        val placeNode = root.getObject("place") ?: throw IllegalArgumentException("Missing required 'place' in context JSON")
        val district = parseAdminUnit(placeNode.getObject("district") ?: throw IllegalArgumentException("Missing place.district"))
        val ds = parseAdminUnit(placeNode.getObject("ds") ?: throw IllegalArgumentException("Missing place.ds"))
        val gn = parseAdminUnit(placeNode.getObject("gn") ?: throw IllegalArgumentException("Missing place.gn"))
        val placeSource = placeNode.getString("source") ?: ""
        val placeUpdatedAt = placeNode.getString("updated_at") ?: ""
        val place = ContextPlace(district, ds, gn, placeSource, placeUpdatedAt)

        // Alerts (public broadcast only)
        val alertsNode = root.getObject("alerts") ?: throw IllegalArgumentException("Missing required 'alerts' in context JSON")
        val alertItems = mutableListOf<ContextAlertItem>()
        // Items that are not objects are skipped. A missing items array leaves the list empty
        // rather than failing the parse.
        alertsNode.getArray("items")?.forEach { node ->
            val itemObj = node.asObject() ?: return@forEach
            val alertId = itemObj.getString("alert_id") ?: ""
            val hazardType = itemObj.getString("hazard_type") ?: ""
            val title = itemObj.getString("title") ?: ""
            val source = itemObj.getString("source") ?: ""
            // The broadcast check runs on the raw title, before sanitizeAlertTitle.
            if (!isPublicBroadcastAlert(alertId, hazardType, title, source)) return@forEach
            alertItems.add(
                ContextAlertItem(
                    alertId = alertId,
                    hazardType = hazardType,
                    severity = itemObj.getString("severity") ?: "INFO",
                    title = sanitizeAlertTitle(title),
                    issuedAt = itemObj.getString("issued_at") ?: "",
                    expiresAt = itemObj.getString("expires_at"),
                    distanceKm = itemObj.getDouble("distance_km"),
                    source = source
                )
            )
        }
        val alerts = ContextAlerts(
            items = alertItems,
            source = alertsNode.getString("source") ?: "",
            updatedAt = alertsNode.getString("updated_at")
        )

        // Flood Exposure (optional)
        var floodExposure: ContextFloodExposure? = null
        val floodNode = root.getObject("flood_exposure")
        if (floodNode != null) {
            // at_risk and stale default to false when absent; the other fields stay null.
            floodExposure = ContextFloodExposure(
                atRisk = floodNode.getBoolean("at_risk") ?: false,
                etaMinutes = floodNode.getInt("eta_minutes"),
                predictedDepthM = floodNode.getDouble("predicted_depth_m"),
                groundMslM = floodNode.getDouble("ground_msl_m"),
                basin = floodNode.getString("basin"),
                gaugeId = floodNode.getString("gauge_id"),
                modelRunAt = floodNode.getString("model_run_at"),
                source = floodNode.getString("source"),
                updatedAt = floodNode.getString("updated_at"),
                stale = floodNode.getBoolean("stale") ?: false
            )
        }

        // Weather (optional)
        var weather: ContextWeather? = null
        val weatherNode = root.getObject("weather")
        if (weatherNode != null) {
            var current: WeatherCurrent? = null
            val currentNode = weatherNode.getObject("current")
            if (currentNode != null) {
                // Every current reading is optional, and a missing key leaves its field null.
                current = WeatherCurrent(
                    temperatureC = currentNode.getDouble("temperature_c"),
                    precipitationMm = currentNode.getDouble("precipitation_mm"),
                    windKph = currentNode.getDouble("wind_kph"),
                    windGustKph = currentNode.getDouble("wind_gust_kph"),
                    humidityPct = currentNode.getDouble("humidity_pct"),
                    weatherCode = currentNode.getInt("weather_code"),
                    apparentTemperatureC = currentNode.getDouble("apparent_temperature_c"),
                    cloudCoverPct = currentNode.getDouble("cloud_cover_pct"),
                    pressureHpa = currentNode.getDouble("pressure_hpa"),
                    windDirectionDeg = currentNode.getDouble("wind_direction_deg"),
                    uvIndex = currentNode.getDouble("uv_index"),
                    solarRadiationWm2 = currentNode.getDouble("solar_radiation_wm2"),
                    visibilityKm = currentNode.getDouble("visibility_km"),
                    isDay = currentNode.getBoolean("is_day"),
                    sunrise = currentNode.getString("sunrise"),
                    sunset = currentNode.getString("sunset")
                )
            }

            // Hourly entries keep a blank time when t is missing. Daily entries without a date are
            // skipped instead.
            val hourlyList = mutableListOf<WeatherHourly>()
            weatherNode.getArray("hourly")?.forEach { node ->
                val obj = node.asObject() ?: return@forEach
                val timeStr = obj.getString("t") ?: ""
                hourlyList.add(
                    WeatherHourly(
                        t = timeStr,
                        temperatureC = obj.getDouble("temperature_c"),
                        precipitationMm = obj.getDouble("precipitation_mm"),
                        windKph = obj.getDouble("wind_kph"),
                        precipitationProbabilityPct = obj.getDouble("precipitation_probability_pct"),
                        cloudCoverPct = obj.getDouble("cloud_cover_pct"),
                        windDirectionDeg = obj.getDouble("wind_direction_deg"),
                        uvIndex = obj.getDouble("uv_index"),
                        weatherCode = obj.getInt("weather_code")
                    )
                )
            }

            val dailyList = mutableListOf<WeatherDaily>()
            weatherNode.getArray("daily")?.forEach { node ->
                val obj = node.asObject() ?: return@forEach
                val dateStr = obj.getString("date") ?: return@forEach
                dailyList.add(
                    WeatherDaily(
                        date = dateStr,
                        weatherCode = obj.getInt("weather_code"),
                        tempMaxC = obj.getDouble("temp_max_c"),
                        tempMinC = obj.getDouble("temp_min_c"),
                        precipitationSumMm = obj.getDouble("precipitation_sum_mm"),
                        precipitationProbabilityMaxPct = obj.getDouble("precipitation_probability_max_pct"),
                        cloudCoverMeanPct = obj.getDouble("cloud_cover_mean_pct"),
                        uvIndexMax = obj.getDouble("uv_index_max"),
                        windMaxKph = obj.getDouble("wind_max_kph"),
                        windGustMaxKph = obj.getDouble("wind_gust_max_kph"),
                        windDirectionDeg = obj.getDouble("wind_direction_deg"),
                        sunrise = obj.getString("sunrise"),
                        sunset = obj.getString("sunset")
                    )
                )
            }

            weather = ContextWeather(
                pointId = weatherNode.getString("point_id") ?: "",
                distanceKm = weatherNode.getDouble("distance_km") ?: 0.0,
                current = current,
                hourly = hourlyList,
                daily = dailyList,
                source = weatherNode.getString("source") ?: "",
                updatedAt = weatherNode.getString("updated_at") ?: ""
            )
        }

        // Gauges
        val gaugesNode = root.getObject("gauges") ?: throw IllegalArgumentException("Missing required 'gauges' in context JSON")
        val gaugeItems = mutableListOf<ContextGaugeItem>()
        gaugesNode.getArray("items")?.forEach { node ->
            val obj = node.asObject() ?: return@forEach

            val seriesList = mutableListOf<GaugeSeriesPoint>()
            obj.getArray("series")?.forEach { sNode ->
                val sObj = sNode.asObject() ?: return@forEach
                seriesList.add(
                    GaugeSeriesPoint(
                        t = sObj.getString("t") ?: "",
                        levelM = sObj.getDouble("level_m") ?: 0.0
                    )
                )
            }

            val forecastSeriesList = mutableListOf<GaugeSeriesPoint>()
            obj.getArray("forecast_series")?.forEach { fNode ->
                val fObj = fNode.asObject() ?: return@forEach
                forecastSeriesList.add(
                    GaugeSeriesPoint(
                        t = fObj.getString("t") ?: "",
                        levelM = fObj.getDouble("level_m") ?: 0.0
                    )
                )
            }

            val dailyWindowList = mutableListOf<GaugeDailyWindowItem>()
            obj.getArray("daily_window")?.forEach { dwNode ->
                val dwObj = dwNode.asObject() ?: return@forEach
                // A missing day offset counts as 0, which also makes is_forecast default to false;
                // positive offsets default to forecast.
                val dayOffset = dwObj.getInt("day_offset") ?: 0
                // min and max fall back to level_m and then to 0, so a window item carrying only
                // level_m 2.1 gets a minimum and maximum of 2.1.
                dailyWindowList.add(
                    GaugeDailyWindowItem(
                        dayOffset = dayOffset,
                        date = dwObj.getString("date") ?: "",
                        label = dwObj.getString("label") ?: "",
                        levelM = dwObj.getDouble("level_m") ?: 0.0,
                        minM = dwObj.getDouble("min_m") ?: dwObj.getDouble("level_m") ?: 0.0,
                        maxM = dwObj.getDouble("max_m") ?: dwObj.getDouble("level_m") ?: 0.0,
                        dischargeM3s = dwObj.getDouble("discharge_m3s"),
                        rainMm = dwObj.getDouble("rain_mm"),
                        status = dwObj.getString("status") ?: "NORMAL",
                        isForecast = dwObj.getBoolean("is_forecast") ?: (dayOffset > 0)
                    )
                )
            }

            gaugeItems.add(
                ContextGaugeItem(
                    gaugeId = obj.getString("gauge_id") ?: "",
                    stationName = obj.getString("station_name") ?: "",
                    basin = obj.getString("basin"),
                    levelM = obj.getDouble("level_m") ?: 0.0,
                    alertM = obj.getDouble("alert_m"),
                    minorM = obj.getDouble("minor_m"),
                    majorM = obj.getDouble("major_m"),
                    riseRateMPerHr = obj.getDouble("rise_rate_m_per_hr"),
                    distanceKm = obj.getDouble("distance_km"),
                    observedAt = obj.getString("observed_at") ?: "",
                    series = seriesList,
                    forecastSeries = forecastSeriesList,
                    dailyWindow = dailyWindowList,
                    projectedPeakM = obj.getDouble("projected_peak_m"),
                    projectedTrend = obj.getString("projected_trend"),
                    forecastBasis = obj.getString("forecast_basis")
                )
            )
        }
        val gauges = ContextGauges(
            items = gaugeItems,
            source = gaugesNode.getString("source") ?: "",
            updatedAt = gaugesNode.getString("updated_at")
        )

        // Shelters
        val sheltersNode = root.getObject("shelters") ?: throw IllegalArgumentException("Missing required 'shelters' in context JSON")
        val shelterItems = mutableListOf<ContextShelterItem>()
        sheltersNode.getArray("items")?.forEach { node ->
            val obj = node.asObject() ?: return@forEach

            val geometryPoints = mutableListOf<Pair<Double, Double>>()
            // Points are read as [lat, lon] pairs; entries shorter than two or with non-numeric
            // members are skipped. The geometry is collected before the verification gate, so it
            // is also built for shelters that are then dropped.
            obj.getArray("route_geometry")?.forEach { pointNode ->
                val pointArray = pointNode.asArray()?.list ?: return@forEach
                if (pointArray.size >= 2) {
                    val lat = pointArray[0].asDouble()
                    val lon = pointArray[1].asDouble()
                    if (lat != null && lon != null) {
                        geometryPoints.add(Pair(lat, lon))
                    }
                }
            }

            // Unverified shelters are dropped. After this gate, verification_status, shelter_id
            // and name are known to be non-blank, which is why the !! below hold.
            if (!isVerifiedContextShelterObject(obj)) return@forEach

            val verificationStatus = obj.getString("verification_status")!!.trim()
            val elevationM = obj.getDouble("elevation_m")
            // MSL elevation falls back to the plain elevation when elevation_m_msl is absent.
            val elevationMslM = obj.getDouble("elevation_m_msl") ?: elevationM
            val phone = obj.getString("contact_phone")?.trim()?.takeIf { it.isNotEmpty() }
                ?: obj.getString("phone")?.trim()?.takeIf { it.isNotEmpty() }
            // shelter_code is preferred, then certification_code; a blank value counts as absent.
            val shelterCode = obj.getString("shelter_code")?.trim()?.takeIf { it.isNotEmpty() }
                ?: obj.getString("certification_code")?.trim()?.takeIf { it.isNotEmpty() }
            // occupancy falls back to current_occupancy. route_safe defaults to true and
            // higher_ground to false. A missing lat, lon or distance becomes 0.0.
            shelterItems.add(
                ContextShelterItem(
                    shelterId = obj.getString("shelter_id")!!.trim(),
                    name = obj.getString("name")!!.trim(),
                    lat = obj.getDouble("lat") ?: 0.0,
                    lon = obj.getDouble("lon") ?: 0.0,
                    distanceKm = obj.getDouble("distance_km") ?: 0.0,
                    verificationStatus = verificationStatus,
                    structuralSafety = obj.getString("structural_safety")?.trim()?.takeIf { it.isNotEmpty() },
                    shelterCode = shelterCode,
                    shelterType = obj.getString("shelter_type")?.trim()?.takeIf { it.isNotEmpty() },
                    capacity = obj.getInt("capacity"),
                    occupancy = obj.getInt("occupancy") ?: obj.getInt("current_occupancy"),
                    status = obj.getString("status")?.trim()?.takeIf { it.isNotEmpty() },
                    routeStatus = obj.getString("route_status")?.trim()?.takeIf { it.isNotEmpty() },
                    phone = phone,
                    gnPcode = obj.getString("gn_pcode")?.trim()?.takeIf { it.isNotEmpty() },
                    elevationM = elevationM,
                    elevationMsl = elevationMslM,
                    handM = obj.getDouble("hand_m"),
                    higherGround = obj.getBoolean("higher_ground") ?: false,
                    sphereToiletRatio = parseSphereToiletRatio(obj),
                    potableWaterLiters = obj.getInt("potable_water_liters"),
                    phiSanitationStatus = obj.getString("phi_sanitation_status")?.trim()?.takeIf { it.isNotEmpty() },
                    roadAccessClass = obj.getString("road_access_class")?.trim()?.takeIf { it.isNotEmpty() },
                    waterBurnRateLpd = obj.getDouble("water_burn_rate_lpd"),
                    rationsDaysRemaining = obj.getDouble("rations_days_remaining"),
                    medicalSupplyStatus = obj.getString("medical_supply_status")?.trim()?.takeIf { it.isNotEmpty() },
                    toiletsTotal = obj.getInt("toilets_total"),
                    septicBackflowSafe = obj.getBoolean("septic_backflow_safe"),
                    facilities = parseFacilitiesList(obj),
                    routeDistanceKm = obj.getDouble("route_distance_km"),
                    routeDurationMin = obj.getDouble("route_duration_min"),
                    routeSafe = obj.getBoolean("route_safe") ?: true,
                    routeSource = obj.getString("route_source"),
                    routeGeometry = geometryPoints
                )
            )
        }
        // The shelter-level summary fields default to 0 or null when absent.
        val shelters = ContextShelters(
            items = shelterItems,
            source = sheltersNode.getString("source") ?: "",
            updatedAt = sheltersNode.getString("updated_at"),
            delistedHazardCount = sheltersNode.getInt("delisted_hazard_count") ?: 0,
            activeHazardSummary = sheltersNode.getString("active_hazard_summary"),
            citizenElevationM = sheltersNode.getDouble("citizen_elevation_m")
        )

        // Freshness
        val freshnessNode = root.getObject("freshness") ?: throw IllegalArgumentException("Missing required 'freshness' in context JSON")
        val freshness = ContextFreshness(
            lastCoreSyncAt = freshnessNode.getString("last_core_sync_at"),
            stale = freshnessNode.getBoolean("stale") ?: false
        )

        // Relay numbers; saved whenever the array is present, even if empty
        val relayNumbers = mutableListOf<String>()
        root.getArray("relay_numbers")?.let { relayArray ->
            relayArray.forEach { node ->
                val phone = node.asString()?.trim()?.takeIf { it.isNotEmpty() }
                if (phone != null) {
                    relayNumbers.add(phone)
                }
            }
            // Called with a null Context argument. Parsing a cached body in the offline fallback
            // repeats this save with the cached numbers.
            RelayNumbersManager.saveVerifiedContextRelayNumbers(null, relayNumbers)
        }

        // The response's GN pcode is the fallback for incidents that name no GN.
        val verifiedIncidents = parseVerifiedIncidentsFromNode(root, place.gn.pcode)

        return PublicContextResponse(
            contractVersion = contractVersion,
            nodeId = nodeId,
            query = query,
            place = place,
            alerts = alerts,
            floodExposure = floodExposure,
            weather = weather,
            gauges = gauges,
            shelters = shelters,
            freshness = freshness,
            relayNumbers = relayNumbers,
            verifiedIncidents = verifiedIncidents
        )
    }

    /* ── JSON parsing helpers ──────────────────────────────────────────── */

    fun parseVerifiedIncidentsJson(
        json: String,
        fallbackGnPcode: String = "",
    ): List<VerifiedIncidentItem> {
        // Malformed JSON or a root that is not an object gives an empty list instead of an
        // exception.
        val root = runCatching { JsonAst.JsonParser.parse(json).asObject() }.getOrNull() ?: return emptyList()
        return parseVerifiedIncidentsFromNode(root, fallbackGnPcode)
    }

    // Only incidents whose verification state counts as verified are kept.
    private fun parseVerifiedIncidentsFromNode(
        root: JsonAst.JsonNode.ObjectNode,
        fallbackGnPcode: String = "",
    ): List<VerifiedIncidentItem> {
        // Incidents come from a top-level verified_incidents array or, failing that, from
        // incidents.items. If neither exists, the result is empty.
        val arr = root.getArray("verified_incidents")
            ?: root.getObject("incidents")?.getArray("items")
            ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asObject() ?: return@mapNotNull null
            // Several key spellings are accepted for each field, snake_case first. Items without
            // any id are skipped.
            val id = (o.getString("incident_id") ?: o.getString("incidentId")
                ?: o.getString("id"))?.trim().orEmpty()
            if (id.isBlank()) return@mapNotNull null
            // A missing verification counts as VERIFIED, so an item with only an id passes. Any
            // value outside the four accepted ones after upper-casing drops the item.
            val v =
                (o.getString("verification") ?: o.getString("verification_status")
                    ?: o.getString("status") ?: "VERIFIED").trim().uppercase(Locale.US)
            if (v != "VERIFIED" && v != "CONFIRMED" && v != "CONFIRMED_GN" && v != "ACTIVE_VERIFIED") return@mapNotNull null
            val typeCodeRaw = (
                o.getString("type_code") ?: o.getString("typeCode")
                    ?: o.getString("situation_code") ?: o.getString("code") ?: ""
            ).trim()
            val categoryRaw = (
                o.getString("category_code") ?: o.getString("categoryCode")
                    ?: o.getString("category") ?: ""
            ).trim()
            // The category comes from the category field or, when that is blank, from the type
            // code. CodebookHierarchy does the mapping.
            val categoryCode = CodebookHierarchy.toCategoryCode(categoryRaw.ifBlank { typeCodeRaw })
            // Without a type code, the situation defaults to the category's -01 entry, so category
            // XY gives XY-01.
            val normalizedType = if (typeCodeRaw.isNotBlank()) {
                CodebookHierarchy.normalizeSituationCode(typeCodeRaw, categoryCode)
            } else {
                "$categoryCode-01"
            }
            // title wins over summary. With neither, a label built from the category and type is
            // used.
            val statement = (
                o.getString("title") ?: o.getString("summary")
                    ?: CodebookHierarchy.formatIncidentHierarchy(
                        categoryCode,
                        normalizedType,
                    )
                ).trim()
            // Severity is upper-cased and defaults to HIGH.
            val sev = o.getString("severity")?.trim()?.uppercase(Locale.US) ?: "HIGH"
            val gn = (o.getString("gn_pcode") ?: o.getString("gnPcode") ?: fallbackGnPcode).trim()
            val lat = o.getDouble("latitude") ?: o.getDouble("lat")
            val lon = o.getDouble("longitude") ?: o.getDouble("lon")
            val verifiedAt =
                (o.getString("verified_at") ?: o.getString("verifiedAt") ?: o.getString("updated_at")).orEmpty().trim()
            // verification is written as VERIFIED whichever accepted value the source used, for
            // example CONFIRMED_GN.
            VerifiedIncidentItem(
                incidentId = id,
                typeCode = normalizedType,
                categoryCode = categoryCode,
                title = statement,
                severity = sev,
                verification = "VERIFIED",
                gnPcode = gn,
                latitude = lat,
                longitude = lon,
                verifiedAt = verifiedAt,
            )
        }
    }

    /**
     * A missing pcode, English name or level becomes an empty string. The local names stay null,
     * so formatPlaceChip can fall back to English.
     */
    private fun parseAdminUnit(obj: JsonAst.JsonNode.ObjectNode): AdminUnit =
        AdminUnit(
            pcode = obj.getString("pcode").orEmpty(),
            nameEn = obj.getString("name_en").orEmpty(),
            nameSi = obj.getString("name_si"),
            nameTa = obj.getString("name_ta"),
            level = obj.getString("level").orEmpty(),
        )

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
        // Turns the wire response into the UI model. It resolves coordinates, filters alerts and
        // shelters again, converts weather into forecast lists with fallback values, and derives
        // gauge thresholds and trends.
        val p = resp.place
        val queryLat = resp.query?.lat
        // Without query coordinates and without a fallback, use the centroid of the
        // response's GN. If that also yields nothing, the last fetched coordinate is
        // used only when the query names no GN; otherwise the coordinate is 0.0.
        val gnCentroid = if (queryLat == null && fallbackLat == 0.0) {
            GeoUnitsRepository.findGnByPcode(resp.place.gn.pcode)
        } else null
        // With no query latitude and a fallback of 0.0, a GN found in the bundled data supplies
        // its centroid. A fallback of 7.1 is used directly, and the GN lookup is then skipped.
        val lat = queryLat
            ?: fallbackLat.takeIf { it != 0.0 }
            ?: gnCentroid?.latitude
            ?: if (resp.query?.gn.isNullOrBlank()) (lastFetchedLat ?: 0.0) else 0.0
        val lon = resp.query?.lon
            ?: fallbackLon.takeIf { it != 0.0 }
            ?: gnCentroid?.longitude
            ?: if (resp.query?.gn.isNullOrBlank()) (lastFetchedLon ?: 0.0) else 0.0

        val place = ResolvedPlace(
            district = p.district.nameEn,
            dsDivision = p.ds.nameEn,
            gnDivision = p.gn.nameEn,
            gnPcode = p.gn.pcode,
            latitude = lat,
            longitude = lon
        )


        // Flood-exposure gate: when the residence is not in a flood zone, regional
        // flood alerts are still shown but they must be SCOPED — the card should say
        // "regional advisory" so the citizen knows it isn't specifically targeting
        // their address.
        val floodAtRisk = resp.floodExposure?.atRisk == true
        // Contexts built from EMNet messages bypass parseContextJson, so this filter is the one
        // their alerts meet. If the place is not at risk and an alert is 4.2 km away, the areas
        // text reads "Regional advisory (4.2 km away) · <GN> is outside flood zone", which
        // isActionableHazardAlert later rejects. At 1.5 km or less, or with an unknown distance,
        // it reads "GN, DS".
        val alerts = resp.alerts.items
            // Re-apply the delivery policy here and drop non-actionable severity
            // tiers (INFO / GREEN / NORMAL / ALL_CLEAR) at the row level.
            .filter {
                isPublicBroadcastAlert(it.alertId, it.hazardType, it.title, it.source) &&
                    it.severity.trim().uppercase(java.util.Locale.US) !in NON_ACTIONABLE_ALERT_SEVERITIES
            }
            .map { a ->
                ActiveAlert(
                    id = a.alertId,
                    titleSi = a.title,
                    titleEn = a.title,
                    titleTa = a.title,
                    severity = a.severity,
                    // When the residence is not in a flood zone but the alert has a
                    // known distance, scope it explicitly so the card doesn't read
                    // like a localised warning.
                    affectedAreas = if (!floodAtRisk && a.distanceKm != null && a.distanceKm > 1.5) {
                        "Regional advisory (%.1f km away) · %s is outside flood zone".format(
                            java.util.Locale.US, a.distanceKm, resp.place.gn.nameEn
                        )
                    } else {
                        "${resp.place.gn.nameEn}, ${resp.place.ds.nameEn}"
                    },
                    issuedAt = a.issuedAt,
                    // Pass the real alert category through.
                    hazardType = a.hazardType
                )
            }

        // Flood exposure keeps only the modelling fields; source, stale and update time are
        // dropped.
        val fe = resp.floodExposure
        val floodExposure = if (fe != null) {
            FloodExposure(
                atRisk = fe.atRisk,
                etaMinutes = fe.etaMinutes, predictedDepthM = fe.predictedDepthM,
                groundMslM = fe.groundMslM, basin = fe.basin,
                gaugeId = fe.gaugeId, modelRunAt = fe.modelRunAt
            )
        } else null

        val w = resp.weather
        val cur = w?.current
        // Weather is produced only when a current block exists. A response with only hourly or
        // daily data gives null weather.
        val weather = if (w != null && cur != null) {
            // An unknown day/night flag counts as day for the hourly icons.
            val isDay = cur.isDay ?: true

            // Keeps at most 24 hourly entries. A time such as YYYY-MM-DDT14:00 gives the label
            // 14:00, and a value without T is cut to five characters.
            val hourlyList = (w.hourly).take(24).map { h ->
                val t = h.t.substringAfter("T", h.t).take(5).ifBlank { h.t }
                val icon = WeatherFormatters.wmoIcon(h.weatherCode, isDay, h.precipitationMm ?: 0.0)
                // Missing hourly values fall back to the current reading and then to fixed
                // defaults; temperature, for example, falls back to the current temperature and
                // then to 28.
                HourlyForecast(
                    hourLabel = t, icon = icon,
                    tempC = (h.temperatureC ?: cur.temperatureC ?: 28.0).toInt(),
                    rainMm = h.precipitationMm ?: 0.0,
                    rainProbPct = (h.precipitationProbabilityPct ?: 0.0).toInt(),
                    cloudCoverPct = (h.cloudCoverPct ?: cur.cloudCoverPct ?: 0.0).toInt(),
                    windKmh = (h.windKph ?: cur.windKph ?: 0.0).toInt(),
                    windDirectionDeg = (h.windDirectionDeg ?: cur.windDirectionDeg ?: 0.0).toInt(),
                    uvIndex = h.uvIndex ?: 0.0
                )
            }

            // Keeps at most seven days. Indexes 0 and 1 are labelled Today and Tomorrow by
            // position, whatever the actual date.
            val dailyList = (w.daily).take(7).mapIndexed { i, d ->
                val dayLabel = formatDayLabel(d.date, i)
                // A missing minimum is four below the current temperature, or 24 when that is also
                // missing. Missing cloud cover uses the current value, then 50.
                DailyForecast(
                    date = d.date,
                    dayLabel = dayLabel,
                    icon = WeatherFormatters.wmoIcon(d.weatherCode, true, d.precipitationSumMm ?: 0.0),
                    conditionEn = WeatherFormatters.wmoConditionEn(d.weatherCode, d.precipitationSumMm ?: 0.0),
                    tempMaxC = (d.tempMaxC ?: cur.temperatureC ?: 30.0).toInt(),
                    tempMinC = (d.tempMinC ?: ((cur.temperatureC ?: 28.0) - 4)).toInt(),
                    rainSumMm = d.precipitationSumMm ?: 0.0,
                    rainProbPct = (d.precipitationProbabilityMaxPct ?: 0.0).toInt(),
                    cloudCoverPct = (d.cloudCoverMeanPct ?: cur.cloudCoverPct ?: 50.0).toInt(),
                    uvIndexMax = d.uvIndexMax ?: cur.uvIndex ?: 0.0,
                    windMaxKmh = (d.windMaxKph ?: cur.windKph ?: 0.0).toInt(),
                    windGustMaxKmh = (d.windGustMaxKph ?: cur.windGustKph ?: 0.0).toInt(),
                    windDirectionDeg = (d.windDirectionDeg ?: cur.windDirectionDeg ?: 0.0).toInt(),
                    sunrise = d.sunrise,
                    sunset = d.sunset
                )
            }

            // cur.precipitationMm is only the current-interval reading; the daily
            // aggregate is the truthful "today's rain", so it is preferred.
            val todayDaily = dailyList.firstOrNull()
            // Truncated to whole millimetres, so 12.9 mm is shown as 12.
            val todayRainMm = (todayDaily?.rainSumMm ?: cur.precipitationMm ?: 0.0).toInt()

            // The Sinhala and Tamil condition fields receive the English text. A blank source
            // becomes Open-Meteo.
            WeatherSnapshot(
                tempC = (cur.temperatureC ?: 28.0).toInt(),
                conditionEn = WeatherFormatters.wmoConditionEn(cur.weatherCode, cur.precipitationMm ?: 0.0),
                conditionSi = WeatherFormatters.wmoConditionEn(cur.weatherCode, cur.precipitationMm ?: 0.0),
                conditionTa = WeatherFormatters.wmoConditionEn(cur.weatherCode, cur.precipitationMm ?: 0.0),
                windKmh = (cur.windKph ?: 0.0).toInt(),
                rain24hMm = todayRainMm,
                humidityPct = (cur.humidityPct ?: 75.0).toInt(),
                hourly = hourlyList,
                daily = dailyList,
                feelsLikeC = cur.apparentTemperatureC?.toInt(),
                windGustKmh = cur.windGustKph?.toInt(),
                windDirectionDeg = cur.windDirectionDeg?.toInt(),
                cloudCoverPct = cur.cloudCoverPct?.toInt(),
                uvIndex = cur.uvIndex,
                solarRadiationWm2 = cur.solarRadiationWm2?.toInt(),
                pressureHpa = cur.pressureHpa?.toInt(),
                visibilityKm = cur.visibilityKm,
                isDay = isDay,
                sunrise = cur.sunrise ?: dailyList.firstOrNull()?.sunrise,
                sunset = cur.sunset ?: dailyList.firstOrNull()?.sunset,
                weatherCode = cur.weatherCode,
                precipCurrentMm = cur.precipitationMm ?: 0.0,
                source = w.source.ifBlank { "Open-Meteo" }
            )
        } else null

        val gauges = resp.gauges.items.map { g ->
            val slopeVal = g.riseRateMPerHr ?: 0.0
            // A rise rate above 0.02 m/h is RISING and one below -0.02 is FALLING. Anything in
            // between, including a missing rate, is STABLE, so 0.05 gives RISING.
            val trend = when {
                slopeVal > 0.02 -> "RISING"
                slopeVal < -0.02 -> "FALLING"
                else -> "STABLE"
            }
            // Missing thresholds are placed 1, 2 and 3 m above the current level, so a 2.4 m
            // reading without thresholds gets 3.4, 4.4 and 5.4.
            RiverGaugeReading(
                id = g.gaugeId,
                nameEn = g.stationName,
                nameSi = g.stationName,
                nameTa = g.stationName,
                river = g.basin ?: "",
                currentLevelM = g.levelM,
                alertLevelM = g.alertM ?: (g.levelM + 1.0),
                minorFloodM = g.minorM ?: (g.levelM + 2.0),
                majorFloodM = g.majorM ?: (g.levelM + 3.0),
                trend = trend,
                lastUpdated = g.observedAt,
                history72hM = g.series.map { it.levelM },
                forecast72hM = g.forecastSeries.map { it.levelM },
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

        // The timestamp is the conversion time, not the server's. Offline mode marks the data
        // stale even when the server reported it fresh.
        val freshness = FreshnessMetadata(
            updatedAtUnix = System.currentTimeMillis() / 1000L,
            isStale = resp.freshness.stale || isOffline,
            sourceNode = resp.nodeId
        )

        // Pass through the server-supplied delisted-hazard count and summary.
        return PublicContext(
            place = place,
            alerts = alerts,
            floodExposure = floodExposure,
            weather = weather,
            gauges = gauges,
            shelters = shelters,
            freshness = freshness,
            delistedHazardShelterCount = resp.shelters.delistedHazardCount,
            activeHazardSummary = resp.shelters.activeHazardSummary,
            citizenElevationM = resp.shelters.citizenElevationM,
            relayNumbers = resp.relayNumbers,
            verifiedIncidents = resp.verifiedIncidents
        )
    }

    /**
     * Resolves the district, DS and GN for a point on a background thread. It asks the server
     * first and falls back to the bundled data. onResult runs on that worker thread and receives
     * null when both fail.
     */
    fun reverseTranslateAdmin(lat: Double, lon: Double, onResult: (Triple<AdminUnit, AdminUnit, AdminUnit>?) -> Unit) {
        Thread {
            val latStr = String.format(Locale.US, "%.6f", lat)
            val lonStr = String.format(Locale.US, "%.6f", lon)
            val path = "/api/v1/public/reverse-admin?lat=$latStr&lon=$lonStr"

            // Any exception, non-200 reply or reply lacking one of the three objects yields null
            // here, which triggers the local lookup.
            val result = runCatching {
                val response = SwarmClient.defaultInstance.executeRequestWithFailover(path)
                if (response.success && response.statusCode == 200) {
                    val jsonObj = JsonAst.JsonParser.parse(response.body).asObject()
                    val districtObj = jsonObj?.getObject("district")
                    val dsObj = jsonObj?.getObject("ds")
                    val gnObj = jsonObj?.getObject("gn")
                    
                    if (districtObj != null && dsObj != null && gnObj != null) {
                        Triple(
                            parseAdminUnit(districtObj),
                            parseAdminUnit(dsObj),
                            parseAdminUnit(gnObj)
                        )
                    } else null
                } else null
            }.getOrNull() ?: run {
                // Local reverse lookup fallback if the server gives no usable answer
                val localHierarchy = lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository.resolveAdminHierarchyByCoordsInstant(lat, lon)
                if (localHierarchy != null) {
                    val (district, ds, gn) = localHierarchy
                    Triple(
                        AdminUnit(district.pcode, district.nameEn, district.nameSi, district.nameTa, "district"),
                        AdminUnit(ds.pcode, ds.nameEn, ds.nameSi, ds.nameTa, "ds"),
                        AdminUnit(gn.pcode, gn.nameEn, gn.nameSi, gn.nameTa, "gn")
                    )
                } else null
            }
            onResult(result)
        }.start()
    }

    /**
     * Fetches a context for a pinned GN without touching currentContext or the status fields. It
     * converts the result to PublicContext and completes through onComplete on a worker thread.
     * Missing forecast data, or a failed request with usable coordinates, is filled from direct
     * weather through helper callbacks.
     */
    fun fetchContextForPinnedPlace(
        gnPcode: String,
        lat: Double? = null,
        lon: Double? = null,
        onComplete: ((kotlin.Result<PublicContext>) -> Unit)? = null,
    ) {
        Thread {
            // The GN centroid is used when the caller's coords are missing or
            // outside Sri Lanka, so the context request and the weather fallback
            // both key to the picked GN.
            fun inSriLanka(la: Double?, lo: Double?): Boolean =
                la != null && lo != null && la in 5.5..10.0 && lo in 79.4..82.0

            // lat 0.0, lon 0.0 falls outside the box, so the GN centroid from the bundled data is
            // used. A centroid coordinate outside its range leaves that coordinate null.
            val unit = if (!inSriLanka(lat, lon)) {
                lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository.findGnByPcode(gnPcode)
            } else null
            val effLat: Double? = when {
                inSriLanka(lat, lon) -> lat
                unit != null -> unit.latitude.takeIf { it in 5.5..10.0 }
                else -> null
            }
            val effLon: Double? = when {
                inSriLanka(lat, lon) -> lon
                unit != null -> unit.longitude.takeIf { it in 79.4..82.0 }
                else -> null
            }

            val latStr = effLat?.let { String.format(Locale.US, "%.6f", it) }
            val lonStr = effLon?.let { String.format(Locale.US, "%.6f", it) }
            // With both coordinates the request is made by point; otherwise it asks by the
            // URL-encoded GN pcode.
            val path = if (latStr != null && lonStr != null) {
                "/api/v1/public/context?lat=$latStr&lon=$lonStr"
            } else {
                "/api/v1/public/context?gn=${URLEncoder.encode(gnPcode.trim(), "UTF-8")}"
            }

            try {
                val response = SwarmClient.defaultInstance.executeRequestWithFailover(path)
                if (response.success && response.statusCode == 200) {
                    val parsed = parseContextJson(response.body)
                    val domain = toDomainContext(parsed, fallbackLat = effLat ?: 0.0, fallbackLon = effLon ?: 0.0)
                    val wx = domain.weather
                    val place = domain.place
                    // The weather coordinates prefer the resolved place when it lies inside the
                    // latitude and longitude ranges, and otherwise use the effective request
                    // coordinates.
                    val wxLat = place?.latitude?.takeIf { it in 5.5..10.0 } ?: effLat
                    val wxLon = place?.longitude?.takeIf { it in 79.4..82.0 } ?: effLon
                    // If the server returned no hourly or daily weather,
                    // fetch the weather directly from Open-Meteo.
                    if ((wx == null || wx.hourly.isEmpty() || wx.daily.isEmpty()) && wxLat != null && wxLon != null) {
                        fetchDirectOpenMeteoWeather(
                            lat = wxLat,
                            lon = wxLon,
                            onResult = PinnedPlaceContextMerge(wx, domain, onComplete)
                        )
                    } else {
                        onComplete?.invoke(Result.success(domain))
                    }
                } else {
                    // If the server request fails, fall back to Open-Meteo
                    // weather at the effective coordinates.
                    if (effLat != null && effLon != null) {
                        // PinnedPlaceFallbackResult is passed as the weather callback with the GN
                        // unit, pcode, coordinates, the caller's callback and the failed response.
                        fetchDirectOpenMeteoWeather(effLat, effLon, PinnedPlaceFallbackResult(unit, gnPcode, effLat, effLon, onComplete, response))
                    } else {
                        // With no coordinates to fetch weather for, the failure goes straight to
                        // the caller.
                        onComplete?.invoke(Result.failure(Exception(response.errorMessage ?: "HTTP ${response.statusCode}")))
                    }
                }
            } catch (error: Exception) {
                // Parse and network exceptions go to the caller. This path has no offline
                // fallback.
                onComplete?.invoke(Result.failure(error))
            }
        }.start()
    }

    /**
     * Coded context pull over SMS. Encodes a P9 pull request and sends it to the
     * trusted SMS relay numbers. Tries a direct send first; falls back to opening an
     * SMS composer preloaded with the first coded frame.
     *
     * Returns (true, encodedBody) if the coded SMS was sent or the composer was launched,
     * (false, message) if no relay numbers are known.
     */
    fun requestContextViaEmnetSms(
        context: Context?,
        lat: Double? = lastFetchedLat,
        lon: Double? = lastFetchedLon,
        pinnedGnPcodes: List<String> = emptyList(),
        smsTransport: SmsTransport? = null,
        composerFallback: ComposerFallback? = null,
    ): Pair<Boolean, String> {
        val nowSec = System.currentTimeMillis() / 1000L
        // The request id is C followed by the current Unix seconds modulo 10000, zero-padded to
        // four digits, so 123456 s gives C3456. Ids repeat every 10000 seconds.
        val reqIdHex = "C" + (nowSec % 10000).toString().padStart(4, '0')

        // The centre prefers the argument, then the current context's query, then fixed default
        // coordinates.
        val centerLat = lat ?: currentContext?.query?.lat ?: 6.9271
        val centerLon = lon ?: currentContext?.query?.lon ?: 79.8612

        // At most three pinned GN pcodes, trimmed and non-blank, go into the message.
        val pList = pinnedGnPcodes.map { it.trim() }.filter { it.isNotBlank() }.take(3)

        // Coordinates are sent as integers scaled by 100000, so 7.29061 becomes 729061. The device
        // id and counter come from SwarmNodeRouter.
        val pullReq = P9Message(
            version = 1,
            msgType = 9,
            deviceId = SwarmNodeRouter.getClientDeviceId(context),
            counter = SwarmNodeRouter.nextClientCounter(context),
            latE5 = Math.round(centerLat * 100000.0).toInt(),
            lonE5 = Math.round(centerLon * 100000.0).toInt(),
            hasCoords = true,
            pinnedGns = pList,
        )


        // Encode the request into burst frames with parity.
        val burstFrames = EmnetFrameCodec.encodeBurstWithParity(pullReq)
        // The first frame is what the composer fallback sends and what the call returns as the
        // body.
        val codedBody = burstFrames.first()

        // Stored trusted relays come first. The current context's relay numbers are used only when
        // that list is empty.
        val trustedRelays = RelayNumbersManager.getTrustedRelayNumbers(context).ifEmpty { currentContext?.relayNumbers ?: emptyList() }
        val validDests = trustedRelays.filter { it.isNotBlank() }
        if (validDests.isEmpty()) {
            return Pair (false, "No swarm SMS relay endpoints synced yet")
        }

        // Try sending the burst frames directly over SMS
        val transport = smsTransport ?: context?.let { AndroidSmsTransport(it) }
        // Direct sending needs an SMS transport with permission granted. Without both a transport
        // and a Context to build one, this step is skipped.
        if (transport != null && transport.isPermissionGranted()) {
            // Destinations are tried in order. The first one that accepts at least one frame ends
            // the loop, so later relays receive nothing.
            for (dest in validDests) {
                var sentCount = 0
                for ((idx, frame) in burstFrames.withIndex()) {
                    // Frame parts are tagged C3456, C3456-p1, C3456-p2 and so on.
                    val partId = if (idx == 0) reqIdHex else "$reqIdHex-p$idx"
                    if (transport.sendSms(dest, frame, partId)) {
                        sentCount++
                    }
                }
                // A partial send counts as success.
                if (sentCount > 0) {
                    isOffline = true
                    offlineRelativeTime = "EMNet coded request sent · awaiting reply"
                    notifyListeners()
                    return Pair(true, codedBody)
                }
            }
        }

        // Fall back to opening the first frame in an SMS composer
        val primaryDest = validDests.first()
        // Without a given fallback or a Context, the composer is null and the result is false.
        val composer = composerFallback ?: context?.let { DefaultComposerFallback(it) }
        // A composer that throws is reported as false instead of propagating the error.
        val success = try {
            composer?.launchComposer(primaryDest, codedBody) ?: false
        } catch (e: Throwable) {
            false
        }
        if (success) {
            isOffline = true
            offlineRelativeTime = "EMNet coded SMS opened"
            notifyListeners()
        }
        // The coded body is returned even on failure, so the caller can still show or copy it.
        return Pair(success, codedBody)
    }

    /**
     * Apply context data received offline in a decoded EMNet coded message (P9 format).
     * Runs synchronously, replaces the active context in memory and refreshes pinned
     * places that match the per-GN summaries carried in the message.
     */
    fun applyDecodedCtxSync(msg: P9Message, pinnedRepo: PinnedPlacesRepository? = null, appContext: Context? = null): PublicContextResponse {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val timestamp = sdf.format(Date())

        // Keep track of prior context to fallback on missing details if applicable
        val prev = currentContext

        // The GN pcode comes from the message, then the previous context, then a fixed default
        // pcode. The name comes from the bundled data, then the previous context, then a generic
        // label.
        val pcodeToUse = if (msg.gnPcode.isNotBlank()) msg.gnPcode else prev?.place?.gn?.pcode ?: "LK1103005"
        val localGn = GeoUnitsRepository.findGnByPcode(pcodeToUse)
        val gnName = localGn?.nameEn ?: prev?.place?.gn?.nameEn ?: "Resolved Division"

        val atRisk = msg.atRisk
        val alertLevelInt = msg.alertLevel

        // An alert is created only when the label is non-blank and either the level is positive or
        // the risk flag is set. Level 3 or more, or the risk flag, makes it CRITICAL; level 2
        // without risk gives WARNING.
        val alertsList = if ((alertLevelInt > 0 || atRisk) && msg.alertLabel.isNotBlank()) {
            listOf(ContextAlertItem(
                alertId = "EMNET-SD-${msg.counter}",
                hazardType = "FLOOD",
                title = msg.alertLabel,
                severity = if (alertLevelInt >= 3 || atRisk) "CRITICAL" else "WARNING",
                issuedAt = timestamp,
                source = "emnet_sd"
            ))
        } else emptyList()

        // The gauge level arrives in centimetres, so 245 becomes 2.45 m.
        val gaugeDepth = msg.gaugeLevelCm.toDouble() / 100.0
        val gaugesList = if (msg.gaugeLabel.isNotBlank() || msg.gaugeLevelCm > 0) {
            val trend = when (msg.gaugeTrendIdx) {
                1 -> "RISING"
                2 -> "FALLING"
                else -> "STABLE"
            }
            listOf(ContextGaugeItem(
                gaugeId = "EMNET-G-${msg.counter}",
                stationName = msg.gaugeLabel.ifBlank { "River Gauge" },
                basin = null,
                levelM = gaugeDepth,
                alertM = gaugeDepth + 0.8,
                minorM = gaugeDepth + 1.5,
                majorM = gaugeDepth + 2.5,
                riseRateMPerHr = if (trend == "RISING") 0.06 else if (trend == "FALLING") -0.05 else 0.0,
                observedAt = timestamp,
                series = listOf(GaugeSeriesPoint(timestamp, gaugeDepth)),
            ))
        } else {
            // Without gauge data, the previous gauges are kept.
            prev?.gauges?.items ?: emptyList()
        }

        // Add the relayed shelter unless an existing shelter already matches its label
        val sheltersList = if (msg.shelterLabel.isNotBlank()) {
            // A match is a case-insensitive substring of an existing shelter name, so a label
            // shorter than an existing name can still match it.
            val existing = prev?.shelters?.items ?: emptyList()
            val matchesExisting = existing.any { it.name.contains(msg.shelterLabel, ignoreCase = true) }
            if (!matchesExisting) {
                // The new shelter is marked DMC_CERTIFIED, given a fixed 0.8 km distance and
                // placed at the last fetched coordinates. With an EMNET-SH- id and a non-blank
                // name it passes isVerifiedContextShelter.
                val newItem = ContextShelterItem(
                    shelterId = "EMNET-SH-${msg.counter}",
                    name = msg.shelterLabel,
                    lat = lastFetchedLat ?: 6.9271,
                    lon = lastFetchedLon ?: 79.8612,
                    distanceKm = 0.8,
                    verificationStatus = "DMC_CERTIFIED",
                    status = "OPEN",
                )
                // The relayed shelter is placed first in the list.
                listOf(newItem) + existing
            } else {
                existing
            }
        } else {
            prev?.shelters?.items ?: emptyList()
        }

        // The previous context's district and DS are reused even when the message names another
        // GN; without them, placeholder units are built from the first 4 and 6 characters of the
        // pcode. The ETA uses the message value when positive, otherwise 45 minutes when at risk.
        // Hourly and daily weather are carried over from the previous context.
        val updatedContext = PublicContextResponse(
            contractVersion = "3.0.3",
            nodeId = "emnet-coded-relay",
            query = ContextQuery(
                lat = lastFetchedLat,
                lon = lastFetchedLon,
                gn = pcodeToUse
            ),
            place = ContextPlace(
                district = prev?.place?.district ?: AdminUnit(pcodeToUse.take(4), "Sri Lanka", level = "district"),
                ds = prev?.place?.ds ?: AdminUnit(pcodeToUse.take(6), gnName, level = "ds"),
                gn = AdminUnit(pcodeToUse, gnName, level = "gn"),
                source = "emnet_sd",
                updatedAt = timestamp
            ),
            alerts = ContextAlerts(
                items = alertsList,
                source = "emnet_sd",
                updatedAt = timestamp
            ),
            floodExposure = ContextFloodExposure(
                atRisk = atRisk,
                etaMinutes = if (msg.etaMinutes > 0) msg.etaMinutes else if (atRisk) 45 else null,
                source = "emnet_sd",
                updatedAt = timestamp
            ),
            weather = ContextWeather(
                pointId = pcodeToUse,
                distanceKm = 0.0,
                current = WeatherCurrent(
                    temperatureC = msg.tempC,
                    precipitationMm = msg.rainMm,
                    windKph = msg.windKmh.toDouble()
                ),
                hourly = prev?.weather?.hourly ?: emptyList(),
                daily = prev?.weather?.daily ?: emptyList(),
                source = "emnet_sd",
                updatedAt = timestamp
            ),
            gauges = ContextGauges(
                items = gaugesList,
                source = "emnet_sd",
                updatedAt = timestamp
            ),
            shelters = ContextShelters(
                items = sheltersList,
                source = "emnet_sd",
                updatedAt = timestamp
            ),
            freshness = ContextFreshness(
                lastCoreSyncAt = timestamp,
                stale = false
            ),
            // The relays that carried this answer stay usable for the next SMS.
            relayNumbers = prev?.relayNumbers ?: emptyList()
        )

        // Refresh pinned places whose GN pcode matches a relayed per-GN summary
        msg.ctxPins.let { ctxList ->
            if (pinnedRepo != null && ctxList.isNotEmpty()) {
                // The pinned places are read once. Each relayed summary updates every pin whose
                // pcode matches, ignoring dashes and case.
                val currentPins = pinnedRepo.getPinnedPlaces()
                for (ctx in ctxList) {
                    val matches = currentPins.filter { pin ->
                        pin.gnPcode.replace("-", "").equals(ctx.gnPcode.replace("-", ""), ignoreCase = true)
                    }
                    for (pin in matches) {
                        // A pin counts as at risk when the risk flag is set or the alert level is
                        // positive.
                        val isAtRisk = ctx.atRisk || ctx.alertLevel > 0
                        val alertsList = if (isAtRisk) {
                            listOf(
                                ActiveAlert(
                                    id = "EMNET-PIN-${ctx.gnPcode}",
                                    affectedAreas = pin.gnDivision,
                                    titleEn = "Active Flood / Weather Alert via EMNet (${ctx.gnPcode})",
                                    titleSi = "Active Flood / Weather Alert via EMNet (${ctx.gnPcode})",
                                    titleTa = "Active Flood / Weather Alert via EMNet (${ctx.gnPcode})",
                                    severity = "WARNING",
                                    issuedAt = timestamp
                                )
                            )
                        } else emptyList()

                        // Temperature and rain are rounded to whole numbers. Wind and humidity
                        // come from the main message, not from the per-GN summary. Rain of 10 mm
                        // or more sets the heavy-rain condition.
                        val publicCtx = PublicContext(
                            place = ResolvedPlace(
                                district = pin.district,
                                dsDivision = pin.dsDivision,
                                gnDivision = pin.gnDivision,
                                gnPcode = pin.gnPcode,
                                latitude = pin.latitude ?: 0.0,
                                longitude = pin.longitude ?: 0.0
                            ),
                            alerts = alertsList,
                            floodExposure = FloodExposure(
                                atRisk = isAtRisk
                            ),
                            weather = WeatherSnapshot(
                                tempC = Math.round(ctx.tempC).toInt(),
                                conditionEn = if (ctx.rainMm >= 10.0) "Heavy Rain (EMNet)" else "EMNet Update",
                                conditionSi = "EMNet Update",
                                conditionTa = "EMNet Update",
                                windKmh = msg.windKmh,
                                rain24hMm = Math.round(ctx.rainMm).toInt(),
                                humidityPct = msg.humidityPct
                            ),
                            freshness = FreshnessMetadata(
                                updatedAtUnix = System.currentTimeMillis() / 1000,
                                isStale = false,
                                sourceNode = "emnet-sd"
                            )
                        )
                        // Each matching pin's stored context is replaced by this summary-only
                        // context.
                        pinnedRepo.updatePinnedPlaceContext(pin.id, publicCtx, appContext)
                    }
                }
            }
        }

        // No sequence bump happens here, so a network fetch already under way still counts as
        // current and may later replace this context.
        currentContext = updatedContext
        isOffline = true
        offlineRelativeTime = "Updated via EMNet Coded Sync"
        
        notifyListeners()
        return updatedContext
    }

    /**
     * Accepts an SMS reply in one of two forms: a coded frame starting with SD, decoded and
     * applied as a P9 context sync, or pipe-separated SLDMS1|ACK|CTX text. Returns null when
     * neither form is recognised.
     */
    fun applyEmnetSmsContextAck(rawSms: String, pinnedRepo: lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository? = null, appContext: android.content.Context? = null): PublicContextResponse? {
        // A trailing OK or ok is stripped before parsing, along with surrounding whitespace.
        val clean = rawSms.trim().removeSuffix("OK").removeSuffix("ok").trim()

        // Try decoding as an EMNet P9 frame carrying a context sync response
        if (clean.startsWith("SD")) {
            val p9 = try {
                EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(clean))
            } catch (e: Throwable) {
                // Not a decodable frame; fall back to the pipe-delimited format
                null
            }
            // Only message type 10 is applied. A decoded frame of another type falls through to
            // the text check, which then fails because the text starts with SD.
            if (p9 != null && p9.msgType == 10) { // context sync message type
                return applyDecodedCtxSync(p9, pinnedRepo, appContext)
            }
        }

        if (!clean.startsWith("SLDMS1|ACK|CTX|", ignoreCase = true)) return null

        val parts = clean.split("|")
        // Ten fields are required (indexes 0 to 9); the pin summary at index 10 is optional.
        if (parts.size < 10) return null

        val reqId = parts.getOrNull(3)?.trim() ?: ""
        // A blank pcode or name gets the same defaults as the coded path.
        val gnPcode = parts.getOrNull(4)?.trim()?.ifBlank { "LK1103005" } ?: "LK1103005"
        val gnName = parts.getOrNull(5)?.trim()?.ifBlank { "Resolved Division" } ?: "Resolved Division"
        val statusPart = parts.getOrNull(6)?.trim() ?: "" // e.g., "RISK:FLOOD MONITORING" or "CLEAR:ALL CLEAR"
        val wxPart = parts.getOrNull(7)?.trim() ?: ""      // e.g., "WX:28C,12mm,15kph"
        val gaugePart = parts.getOrNull(8)?.trim() ?: ""   // e.g., "G:Kelani River=2.4m"
        val shelterPart = parts.getOrNull(9)?.trim() ?: "" // e.g., "SH:None" or "SH:Wekada Bazaar Center Hall"
        val pinSummary = parts.getOrNull(10)?.trim() ?: "" // e.g., "PINS:LK1103006=ALERT:29C,90mm;LK1103007=CLEAR:30C,10mm"

        // Current time as ISO-8601 UTC
        val sdf2 = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        sdf2.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val nowIso = sdf2.format(java.util.Date())

        val existingCtx = currentContext

        // Parse Alert statuses
        val isAtRisk = statusPart.startsWith("RISK:", true) || statusPart.startsWith("ALERT:", true)
        // RISK: and ALERT: both mark risk. Only RISK: gives CRITICAL severity, a flood-exposure
        // flag and a 45-minute ETA; ALERT: gives a WARNING alert without flood exposure.
        val alertTitle = statusPart.substringAfter(":", "").trim()

        val alertItems = if (isAtRisk && alertTitle.isNotBlank()) {
            listOf(
                ContextAlertItem(
                    alertId = "EMNET-ALERT-$reqId",
                    hazardType = "FLOOD",
                    severity = if (statusPart.startsWith("RISK:", true)) "CRITICAL" else "WARNING",
                    title = alertTitle,
                    issuedAt = nowIso,
                    source = "EMNet SMS Relay"
                )
            )
        } else {
            emptyList()
        }

        // Parse Weather
        val wxTokens = wxPart.removePrefix("WX:").split(",")
        // With "WX:28C,12mm,15kph" the temperature is 28, the rain 12 and the wind 15. A token
        // that cannot be parsed falls back to 28, 0 and 10 respectively.
        val temp = wxTokens.getOrNull(0)?.removeSuffix("C")?.toDoubleOrNull() ?: 28.0
        val rain = wxTokens.getOrNull(1)?.removeSuffix("mm")?.toDoubleOrNull() ?: 0.0
        val wind = wxTokens.getOrNull(2)?.removeSuffix("kph")?.toDoubleOrNull() ?: 10.0

        // Parse Gauge
        val gaugeItems = if (gaugePart.startsWith("G:") && !gaugePart.equals("G:NONE", true)) {
            // G:NONE in any case keeps the previous gauges. "G:Station=2.4m" gives a gauge named
            // Station at 2.4 m, with thresholds at about 3.2, 3.9 and 4.9.
            val gBody = gaugePart.removePrefix("G:")
            // A body without = uses "River Gauge" as the name and 0.0 as the level.
            val gStation = gBody.substringBefore("=", "River Gauge").trim()
            val gLevel = gBody.substringAfter("=", "0.0m").removeSuffix("m").toDoubleOrNull() ?: 0.0
            listOf(
                ContextGaugeItem(
                    gaugeId = "EMNET-G-$reqId",
                    stationName = gStation,
                    basin = null,
                    levelM = gLevel,
                    alertM = gLevel + 0.8,
                    minorM = gLevel + 1.5,
                    majorM = gLevel + 2.5,
                    observedAt = nowIso,
                    series = listOf(GaugeSeriesPoint(t = nowIso, levelM = gLevel))
                )
            )
        } else {
            existingCtx?.gauges?.items ?: emptyList()
        }

        // Parse Shelter
        val shelterItems = if (shelterPart.startsWith("SH:") && !shelterPart.equals("SH:NONE", true)) {
            // Same substring match as the coded path. SH:NONE in any case keeps the previous
            // shelters.
            val shName = shelterPart.removePrefix("SH:").trim()
            val existingListCopy = existingCtx?.shelters?.items ?: emptyList()
            // If the shelter already exists, keep the existing list
            val alreadyExists = existingListCopy.any { it.name.contains(shName, ignoreCase = true) }
            if (!alreadyExists) {
                listOf(
                    ContextShelterItem(
                        shelterId = "EMNET-SH-$reqId",
                        name = shName,
                        lat = lastFetchedLat ?: 6.9271, // fallback to Colombo coordinates
                        lon = lastFetchedLon ?: 79.8612,
                        distanceKm = 0.8,
                        verificationStatus = "DMC_CERTIFIED",
                        status = "OPEN"
                    )
                ) + existingListCopy
            } else {
                existingListCopy
            }
        } else {
            existingCtx?.shelters?.items ?: emptyList()
        }

        // Build updated consolidated PublicContextResponse
        val newQuery = ContextQuery(
            lat = lastFetchedLat,
            lon = lastFetchedLon,
            gn = gnPcode
        )

        // Placeholder district and DS units are built from pcode prefixes, as in the coded path,
        // only when no previous context supplies them.
        val newPlace = ContextPlace(
            district = existingCtx?.place?.district ?: AdminUnit(pcode = gnPcode.take(4), nameEn = "Sri Lanka", level = "district"),
            ds = existingCtx?.place?.ds ?: AdminUnit(pcode = gnPcode.take(6), nameEn = gnName, level = "ds"),
            gn = AdminUnit(pcode = gnPcode, nameEn = gnName, level = "gn"),
            source = "emnet_sms",
            updatedAt = nowIso
        )

        val newAlerts = ContextAlerts(
            items = alertItems,
            source = "emnet_sms",
            updatedAt = nowIso
        )

        val newExposure = ContextFloodExposure(
            atRisk = statusPart.startsWith("RISK:", true), etaMinutes = if (statusPart.startsWith("RISK:", true)) 45 else null, source = "emnet_sms", updatedAt = nowIso
        )

        val newWeather = ContextWeather(
            pointId = gnPcode,
            distanceKm = 0.0,
            current = WeatherCurrent(temp, rain, wind),
            hourly = existingCtx?.weather?.hourly ?: emptyList(),
            daily = existingCtx?.weather?.daily ?: emptyList(),
            source = "emnet_sms",
            updatedAt = nowIso
        )

        val newGauges = ContextGauges(
            items = gaugeItems,
            source = "emnet_sms",
            updatedAt = nowIso
        )

        val newShelters = ContextShelters(
            items = shelterItems,
            source = "emnet_sms",
            updatedAt = nowIso
        )

        val newFreshness = ContextFreshness(
            lastCoreSyncAt = nowIso,
            stale = false
        )

        val updatedResponse = PublicContextResponse(
            contractVersion = "3.0.1",
            nodeId = "emnet-sms-relay",
            query = newQuery,
            place = newPlace,
            alerts = newAlerts,
            floodExposure = newExposure,
            weather = newWeather,
            gauges = newGauges,
            shelters = newShelters,
            freshness = newFreshness,
            relayNumbers = existingCtx?.relayNumbers ?: emptyList()
        )

        // Process Pinned Places Cache Updates if pinnedRepo is present!
        if (pinnedRepo != null) {
            // Entries are separated by ; and each reads PCODE=STATUS:temp,rain, so
            // "X=ALERT:29C,90mm" marks pins for X at risk with 29 C and 90 mm.
            if (pinSummary.startsWith("PINS:") && !pinSummary.equals("PINS:NONE", true)) {
                val pinEntries = pinSummary.removePrefix("PINS:").split(";")
                val pinnedPlaces = pinnedRepo.getPinnedPlaces()

                
                for (entry in pinEntries) {
                    val code = entry.substringBefore("=").trim()
                    val stateValues = entry.substringAfter("=", "")
                    if (code.isNotBlank() && stateValues.isNotBlank()) {
                        val pStatus = stateValues.substringBefore(":").trim()
                        val pParts = stateValues.substringAfter(":", "").split(",")
                        // Per-pin temperature and rain must be integers. A missing or decimal
                        // value such as 29.5C falls back to the main reading, truncated.
                        val pTemp = pParts.getOrNull(0)?.removeSuffix("C")?.toIntOrNull() ?: temp.toInt()
                        val pRain = pParts.getOrNull(1)?.removeSuffix("mm")?.toIntOrNull() ?: rain.toInt()
                        
                        // Find pinned places matching this code
                        val matchingPins = pinnedPlaces.filter { 
                            it.gnPcode.replace("-", "").equals(code.replace("-", ""), ignoreCase = true) 
                        }
                        
                        for (pin in matchingPins) {
                            // Only the ALERT status marks a pin at risk; any other status,
                            // including CLEAR, does not.
                            val isPinAtRisk = pStatus.equals("ALERT", true)
                            val customAlerts = if (isPinAtRisk) {
                                listOf(
                                    lk.gov.dmc.sldms.mobile.data.ActiveAlert(
                                        id = "EMNET-PIN-$code",
                                        titleEn = "Active Flood / Weather Alert via EMNet ($code)",
                                        titleSi = "Active Flood / Weather Alert via EMNet ($code)",
                                        titleTa = "Active Flood / Weather Alert via EMNet ($code)",
                                        severity = "WARNING",
                                        affectedAreas = pin.gnDivision,
                                        issuedAt = nowIso
                                    )
                                )
                            } else {
                                emptyList()
                            }
                            
                            // Humidity is a fixed 78 because this text format carries no humidity,
                            // and the pin's shelter list is set to empty.
                            val pDomain = lk.gov.dmc.sldms.mobile.data.PublicContext(
                                place = lk.gov.dmc.sldms.mobile.data.ResolvedPlace(
                                    district = pin.district,
                                    dsDivision = pin.dsDivision,
                                    gnDivision = pin.gnDivision,
                                    gnPcode = pin.gnPcode,
                                    latitude = pin.latitude ?: 0.0,
                                    longitude = pin.longitude ?: 0.0
                                ),
                                alerts = customAlerts,
                                floodExposure = lk.gov.dmc.sldms.mobile.data.FloodExposure(
                                    atRisk = isPinAtRisk
                                ),
                                weather = lk.gov.dmc.sldms.mobile.data.WeatherSnapshot(
                                    tempC = pTemp,
                                    conditionEn = if (pRain >= 10) "Heavy Rain (EMNet)" else "EMNet Update",
                                    conditionSi = "EMNet Update",
                                    conditionTa = "EMNet Update",
                                    windKmh = wind.toInt(),
                                    rain24hMm = pRain,
                                    humidityPct = 78
                                ),
                                shelters = emptyList(),
                                freshness = lk.gov.dmc.sldms.mobile.data.FreshnessMetadata(
                                    updatedAtUnix = System.currentTimeMillis() / 1000,
                                    isStale = false,
                                    sourceNode = "emnet-sms"
                                )
                            )
                            
                            pinnedRepo.updatePinnedPlaceContext(pin.id, pDomain, appContext)
                        }
                    }
                }
            }
        }

        // Same update of shared state as the coded path, also without a sequence bump.
        currentContext = updatedResponse
        isOffline = true
        offlineRelativeTime = "Updated via EMNet SMS"
        notifyListeners()
        return updatedResponse
    }

    /**
     * 15 minutes in milliseconds, shared by getCachedDirectContextWeather and
     * fetchDirectOpenMeteoWeather.
     */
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
        if (affectedAreas.contains("outside flood zone", ignoreCase = true)) return false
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
        // Hazard, source and title are compared in lower case. The id prefix checks and several
        // title fragments below are case-sensitive.
        val id = alertId.trim()
        val hazard = hazardType.trim().lowercase(Locale.US)
        val sourceLc = source.trim().lowercase(Locale.US)
        val titleLc = title.trim().lowercase(Locale.US)

        val suppressedHazards = setOf(
            "auth", "pigeon_frame", "rpt", "multi", "incident_report", "sos", "aid_request",
            "sms_frame", "context_pull", "mission_checkin", "gn_decision", "shelter_sync",
            "all_clear", "emergency"
        )
        // Hazard types in the suppressed set are matched exactly after trimming and lower-casing.
        if (hazard in suppressedHazards) return false

        // Sources that start with citizen or with "harvester swarm (" are dropped.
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
        if ("GFS Subgrid" in title || "VAR_" in title || "APCP_" in title) return false
        // The water_level check also runs on the lower-cased title, so any casing of that fragment
        // is dropped.
        if ("— water_level (" in title || "water_level (" in titleLc) return false
        if (isDemoLabel(title)) return false
        if ("MOB-collector-" in title || "SMS-collector-" in title) return false
        if ("Citizen incident_report" in title) return false
        if ("Emergency SOS Distress Beacon" in title) return false
        if ("SMS Relay Sign-In" in title) return false
        if ("Citizen pigeon_frame" in title || "Citizen rpt" in title) return false

        // An alert passes only when none of the rules above matched. Empty id, hazard and source
        // pass, which collectActiveHazardCandidates relies on when it checks only the banner text.
        return true
    }

    /**
     * Removes collector tags in parentheses together with the spaces before them, so "Flood
     * warning (MOB-collector-7)" becomes "Flood warning".
     */
    fun sanitizeAlertTitle(raw: String): String {
        val normalized = raw.replace(Regex("\\s*\\((?:MOB|SMS)-collector-[^)]*\\)"), "")
        return normalized.trim()
    }

    /**
     * The first two entries are labelled by position. Later entries use the pattern EEE, MMM d,
     * and a date that cannot be parsed shows its first ten characters.
     */
    fun formatDayLabel(dateIso: String, index: Int): String {
        if (index == 0) return "Today"
        if (index == 1) return "Tomorrow"
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val parsed = sdf.parse(dateIso.take(10)) ?: return dateIso.take(10)
            java.text.SimpleDateFormat("EEE, MMM d", Locale.US).format(parsed)
        } catch (_: Throwable) {
            dateIso.take(10)
        }
    }

    // Fetches weather from Open-Meteo, reusing a cached result per location for 15 minutes.
    fun fetchDirectOpenMeteoWeather(lat: Double, lon: Double, onResult: (WeatherSnapshot?) -> Unit) {
        // Same two-decimal key as getCachedDirectContextWeather, so both read the same entries.
        val key = String.format(Locale.US, "%.2f,%.2f", lat, lon)
        val now = System.currentTimeMillis()
        openMeteoCache[key]?.let { (ts, cached) ->
            if (now - ts < OPEN_METEO_CACHE_TTL_MS) {
                // A fresh cache hit calls onResult synchronously on the caller's thread. Network
                // results arrive on a new thread.
                onResult(cached)
                return
            }
        }
        // The override receives a CachedOpenMeteoResult wrapper built from the cache key and the
        // caller's callback, and the network is not used.
        directWeatherFetcherOverride?.let { override ->
            override(lat, lon, CachedOpenMeteoResult(key, onResult))
            return
        }

        Thread {
            var result: WeatherSnapshot? = null
            try {
                // Requests current, hourly and seven-day daily fields in the Asia/Colombo time
                // zone. %% escapes the percent sign of the encoded slash for String.format.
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
                try {
                    // Allows 5 s to connect and 6 s to read. A non-200 status leaves the result
                    // null.
                    conn.connectTimeout = 5000
                    conn.readTimeout = 6000
                    conn.requestMethod = "GET"
                    val code = conn.responseCode
                    if (code == 200) {
                        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        result = parseOpenMeteoForecastJson(body)
                    }
                } finally {
                    // The error stream is closed if one was opened, then the connection is
                    // released.
                    runCatching { conn.errorStream?.close() }
                    conn.disconnect()
                }
            } catch (_: Throwable) {
                // best-effort
            }
            // Failures are not cached, so the next call tries the network again.
            if (result != null) {
                // Stored with the time the call began, not the time the response arrived.
                openMeteoCache[key] = now to result
            }
            // Called with null on any failure.
            onResult(result)
        }.start()
    }

    /** Turns an Open-Meteo forecast JSON document into a WeatherSnapshot with hourly and daily entries. */
    fun parseOpenMeteoForecastJson(json: String): WeatherSnapshot? {
        // Returns null unless the root has a current block with a temperature. Every other field
        // has a default or stays null.
        val root = JsonAst.JsonParser.parse(json).asObject() ?: return null
        val cur = root.getObject("current") ?: return null
        val temperatureC = cur.getDouble("temperature_2m") ?: return null
        // A missing is_day counts as day; 0 means night.
        val isDay = (cur.getInt("is_day") ?: 1) != 0
        val precipNow = cur.getDouble("precipitation") ?: 0.0
        val wmo = cur.getInt("weather_code")

        val hourlyObj = root.getObject("hourly")
        // The hourly block is a set of parallel arrays in which index i of each array belongs to
        // the same hour. Shorter arrays yield fallback values through getOrNull.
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

            // Every hour with a cloud value adds to its date's list, which later gives the daily
            // mean cloud cover. This runs over all hours, not only the first 24.
            if (tStr.length >= 10 && cc != null) {
                val dateKey = tStr.take(10)
                hourlyByDate.getOrPut(dateKey) { mutableListOf() }.add(cc)
            }

            // The first 24 entries with a full date-time are kept for the hourly list.
            if (hourlyList.size < 24 && tStr.length >= 16) {
                // A missing hourly temperature uses the current temperature.
                val tempC = hTemps?.getOrNull(i)?.asDouble() ?: temperatureC
                val prob = hProbs?.getOrNull(i)?.asDouble() ?: 0.0
                val rainMm = hPrecs?.getOrNull(i)?.asDouble() ?: 0.0
                val wCode = hCodes?.getOrNull(i)?.asDouble()?.toInt()
                val windKmh = hWinds?.getOrNull(i)?.asDouble() ?: 0.0
                val windDir = hDirs?.getOrNull(i)?.asDouble() ?: 0.0
                val uvIndex = hUvs?.getOrNull(i)?.asDouble() ?: 0.0

                // The label is the HH:mm part after T.
                val timePart = tStr.substringAfter("T", tStr).take(5)
                hourlyList.add(
                    HourlyForecast(
                        hourLabel = timePart,
                        icon = WeatherFormatters.wmoIcon(wCode, isDay, rainMm),
                        tempC = tempC.toInt(),
                        rainMm = rainMm,
                        rainProbPct = prob.toInt(),
                        cloudCoverPct = (cc ?: 0.0).toInt(),
                        windKmh = windKmh.toInt(),
                        windDirectionDeg = windDir.toInt(),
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
        // Up to seven days. Each date looks up hourlyByDate by its first ten characters.
        dDates?.indices?.take(7)?.forEach { i ->
            val dateIso = dDates[i].asString() ?: return@forEach
            val wCode = dWmo?.getOrNull(i)?.asDouble()?.toInt()
            val rSum = dPrecipSum?.getOrNull(i)?.asDouble() ?: 0.0
            val cloudsForDay = hourlyByDate[dateIso.take(10)] ?: emptyList()
            // The day's cloud cover is the truncated mean of its hourly values; 40, 55 and 70
            // average 55. A day without hourly cloud data uses the current cloud cover, then 50.
            val avgCloud = if (cloudsForDay.isNotEmpty()) cloudsForDay.average().toInt() else (cur.getDouble("cloud_cover") ?: 50.0).toInt()
            weekly.add(
                DailyForecast(
                    date = dateIso,
                    dayLabel = formatDayLabel(dateIso, i),
                    icon = WeatherFormatters.wmoIcon(wCode, isDay = true, rainMm = rSum),
                    conditionEn = WeatherFormatters.wmoConditionEn(wCode, rSum),
                    tempMaxC = (dMax?.getOrNull(i)?.asDouble() ?: temperatureC).toInt(),
                    tempMinC = (dMin?.getOrNull(i)?.asDouble() ?: (temperatureC - 4.0)).toInt(),
                    rainSumMm = rSum,
                    rainProbPct = (dPrecipProb?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    cloudCoverPct = avgCloud,
                    uvIndexMax = dUv?.getOrNull(i)?.asDouble() ?: 0.0,
                    windMaxKmh = (dWindMax?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    windGustMaxKmh = (dGustMax?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    windDirectionDeg = (dWindDir?.getOrNull(i)?.asDouble() ?: 0.0).toInt(),
                    sunrise = dRise?.getOrNull(i)?.asString(),
                    sunset = dSet?.getOrNull(i)?.asString()
                )
            )
        }

        val condEn = WeatherFormatters.wmoConditionEn(wmo, precipNow)

        // Today's rain is the first day's precipitation sum, falling back to the current
        // precipitation, truncated to an integer. Sunrise and sunset come from the first day.
        return WeatherSnapshot(
            tempC = temperatureC.toInt(),
            conditionEn = condEn,
            conditionSi = condEn,
            conditionTa = condEn,
            windKmh = (cur.getDouble("wind_speed_10m") ?: 0.0).toInt(),
            rain24hMm = (weekly.firstOrNull()?.rainSumMm ?: precipNow).toInt(),
            humidityPct = (cur.getDouble("relative_humidity_2m") ?: 75.0).toInt(),
            hourly = hourlyList,
            daily = weekly,
            feelsLikeC = cur.getDouble("apparent_temperature")?.toInt(),
            windGustKmh = cur.getDouble("wind_gusts_10m")?.toInt(),
            windDirectionDeg = cur.getDouble("wind_direction_10m")?.toInt(),
            cloudCoverPct = cur.getDouble("cloud_cover")?.toInt(),
            uvIndex = cur.getDouble("uv_index"),
            solarRadiationWm2 = cur.getDouble("shortwave_radiation")?.toInt(),
            pressureHpa = cur.getDouble("surface_pressure")?.toInt(),
            visibilityKm = cur.getDouble("visibility")?.let { v -> (v / 1000.0 * 10.0).toInt() / 10.0 }, // metres to km, truncated to one decimal
            isDay = isDay,
            sunrise = weekly.firstOrNull()?.sunrise,
            sunset = weekly.firstOrNull()?.sunset,
            weatherCode = wmo,
            precipCurrentMm = precipNow,
            source = "Open-Meteo 7-Day Forecast"
        )
    }

    /**
     * One administrative level. When built in this file, level is district, ds or gn, and
     * formatPlaceChip falls back from nameSi and nameTa to nameEn.
     */
    data class AdminUnit(
        val pcode: String,
        val nameEn: String,
        val nameSi: String? = null,
        val nameTa: String? = null,
        val level: String
    )

    /**
     * Alert list together with its source. When produced by parseContextJson, items hold only
     * public broadcasts.
     */
    data class ContextAlerts(
        val items: List<ContextAlertItem>,
        val source: String,
        val updatedAt: String? = null,
    )

    data class ContextAlertItem(
        val alertId: String,
        val hazardType: String,
        val severity: String,
        val title: String,
        val issuedAt: String,
        val expiresAt: String? = null,
        val distanceKm: Double? = null,
        val source: String,
    )

   /**
    * Builds banner entries for the current place and for every pinned place that has a context,
    * skipping dismissed storage keys and alerts that are not actionable. Flood risk gives one
    * banner per place, and each actionable alert adds one more.
    */
   fun collectActiveHazardCandidates(
        currentContext: PublicContext?,
        pinnedPlaces: List<PinnedPlaceItem>,
        dismissedKeys: Set<String>,
    ): List<HazardBannerCandidate> {
        val out = mutableListOf<HazardBannerCandidate>()

        // Local Current Location Context
        if (currentContext != null) {
            val localPlaceName = currentContext.place?.gnDivision ?: "Your Location"
            // Without a place, the fixed LOCAL key part is used, so such banners share dismissal
            // keys across places.
            val localGnPcode = currentContext.place?.gnPcode ?: "LOCAL"

            // 1. Local Flood Risk
            if (currentContext.floodExposure?.atRisk == true) {
                val title = "🚨 Flood Risk at $localPlaceName"
                val body = "Active flood exposure warning detected for your current location."
                val storageKey = "LOCAL_FLOOD_$localGnPcode"
                val notificationKey = storageKey

                // The broadcast check sees only the combined title and body. With empty id, hazard
                // and source, only the title rules apply.
                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert("", "", "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, "LOCAL"))
                }
            }

            // 2. Local hazard alerts
            currentContext.alerts.forEach { alert ->
                if (!isActionableHazardAlert(alert.severity, alert.affectedAreas)) return@forEach
                
                val title = "⚠️ ${alert.titleEn}"
                val body = "Alert active for $localPlaceName (${alert.severity})"
                val storageKey = "LOCAL_ALERT_${alert.id}_$localGnPcode"
                // The notification key orders GN and alert id differently from the storage key.
                // Both stay unique per alert and GN.
                val notificationKey = "LOCAL_ALERT_${localGnPcode}_${alert.id}"

                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert(alert.id, alert.hazardType, "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, "LOCAL"))
                }
            }
        }

        // Pinned Places Context
        pinnedPlaces.forEach { pin ->
            val pinContext = pin.context ?: return@forEach
            // Pinned banners use PIN_ plus the pin id as their slot key.
            val pinLabel = "PIN_${pin.id}"

            // 1. Pinned Flood Risk
            if (pinContext.floodExposure?.atRisk == true) {
                val title = "📌 Flood Alert: ${pin.label} (${pin.gnDivision})"
                val body = "Flood hazard risk detected at your pinned location ${pin.label}."
                val storageKey = "PIN_FLOOD_${pin.id}_${pin.gnPcode}"
                val notificationKey = storageKey

                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert("", "", "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, pinLabel))
                }
            }

            // 2. Pinned hazard alerts
            pinContext.alerts.forEach { alert ->
                if (!isActionableHazardAlert(alert.severity, alert.affectedAreas)) return@forEach
                
                val title = "📌 ${pin.label}: ${alert.titleEn}"
                val body = "Alert active for pinned location ${pin.gnDivision} (${alert.severity})"
                // Pin alert keys combine the pin id and the alert id, so the same alert on two
                // pins gives two banners.
                val storageKey = "PIN_ALERT_${pin.id}_${alert.id}"
                val notificationKey = storageKey

                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert(alert.id, alert.hazardType, "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, pinLabel))
                }
            }
        }

        return out
    }

    // Nested data classes that carry flood exposure, data freshness and gauge readings for the public context.
    data class ContextGaugeItem(
        val gaugeId: String,
        val stationName: String,
        val basin: String?,
        val levelM: Double,
        val alertM: Double? = null,
        val minorM: Double? = null,
        val majorM: Double? = null,
        val riseRateMPerHr: Double? = null,
        val distanceKm: Double? = null,
        val observedAt: String,
        val series: List<GaugeSeriesPoint> = emptyList(),
        val forecastSeries: List<GaugeSeriesPoint> = emptyList(),
        val dailyWindow: List<GaugeDailyWindowItem> = emptyList(),
        val projectedPeakM: Double? = null,
        val projectedTrend: String? = null,
        val forecastBasis: String? = null,
    )

    /**
     * atRisk is required and stale defaults to false; the rest are optional model details.
     */
    data class ContextFloodExposure(
        val atRisk: Boolean,
        val etaMinutes: Int? = null,
        val predictedDepthM: Double? = null,
        val groundMslM: Double? = null,
        val basin: String? = null,
        val gaugeId: String? = null,
        val modelRunAt: String? = null,
        val source: String? = null,
        val updatedAt: String? = null,
        val stale: Boolean = false
    )

    data class ContextFreshness(
        val lastCoreSyncAt: String?,
        val stale: Boolean
    )

    /**
     * updatedAt is passed to the offline cache call after a successful fetch.
     */
    data class ContextPlace(
        val district: AdminUnit,
        val ds: AdminUnit,
        val gn: AdminUnit,
        val source: String,
        val updatedAt: String
    )

    /**
     * The coordinates or GN a context belongs to. The fetch paths fill missing parts from the
     * request, and the carryover check reads lat and lon from here.
     */
    data class ContextQuery(
        val lat: Double? = null,
        val lon: Double? = null,
        val gn: String? = null
    )

    data class ContextGauges(
        val items: List<ContextGaugeItem>,
        val source: String,
        val updatedAt: String? = null
    )

    /**
     * Shelter as parsed from the server or synthesised from EMNet messages. Optional fields are
     * null when the source did not send them, and routeGeometry holds [lat, lon] pairs.
     */
    data class ContextShelterItem(
        val shelterId: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        val distanceKm: Double,
        val verificationStatus: String,
        val structuralSafety: String? = null,
        val shelterCode: String? = null,
        val shelterType: String? = null,
        val capacity: Int? = null,
        val occupancy: Int? = null,
        val status: String? = null,
        val routeStatus: String? = null,
        val phone: String? = null,
        val gnPcode: String? = null,
        val elevationM: Double? = null,
        val elevationMsl: Double? = null,
        val handM: Double? = null,
        val higherGround: Boolean = false,
        val sphereToiletRatio: String? = null,
        val potableWaterLiters: Int? = null,
        val phiSanitationStatus: String? = null,
        val roadAccessClass: String? = null,
        val waterBurnRateLpd: Double? = null,
        val rationsDaysRemaining: Double? = null,
        val medicalSupplyStatus: String? = null,
        val toiletsTotal: Int? = null,
        val septicBackflowSafe: Boolean? = null,
        val facilities: List<String> = emptyList(),
        val routeDistanceKm: Double? = null,
        val routeDurationMin: Double? = null,
        val routeSafe: Boolean = true,
        val routeSource: String? = null,
        val routeGeometry: List<Pair<Double, Double>> = emptyList()
    )

    private const val TAG = "PublicContext"
    // API key taken from the build configuration.
    private const val API_TOKEN = BuildConfig.API_TOKEN
    /**
     * Converts density-independent pixels to pixels for the display, truncating, so 3 dp at
     * density 2.625 gives 7 px.
     */
    fun dp(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            context.resources.displayMetrics).toInt()

    /**
     * Reads an org.json array of two-element arrays into pairs. Non-array entries and arrays
     * shorter than two are skipped, and non-numeric members become 0.0.
     */
    fun parseJsonPairList(arr: org.json.JSONArray?): List<Pair<Double, Double>> {
        if (arr == null) return emptyList()
        val pts = mutableListOf<Pair<Double, Double>>()
        for (i in 0 until arr.length()) {
            val pt = arr.optJSONArray(i) ?: continue
            if (pt.length() >= 2) {
                pts.add(Pair(pt.optDouble(0, 0.0), pt.optDouble(1, 0.0)))
            }
        }
        return pts
    }

    /**
     * Great-circle distance by the haversine formula with an earth radius of 6371 km; one degree
     * of latitude comes to about 111.2 km.
     */
    fun getDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return R * c
    }

    data class ContextShelters(
        val items: List<ContextShelterItem>,
        val source: String,
        val updatedAt: String? = null,
        val delistedHazardCount: Int = 0,
        val activeHazardSummary: String? = null,
        val citizenElevationM: Double? = null,
    )

    /**
     * The wire-level context. place, alerts, gauges, shelters and freshness are non-null, so
     * contexts built offline or from EMNet must fill them too.
     */
    data class PublicContextResponse(
        val contractVersion: String,
        val nodeId: String,
        val query: ContextQuery?,
        val place: ContextPlace,
        val alerts: ContextAlerts,
        val floodExposure: ContextFloodExposure?,
        val weather: ContextWeather?,
        val gauges: ContextGauges,
        val shelters: ContextShelters,
        val freshness: ContextFreshness,
        val relayNumbers: List<String> = emptyList(),
        val verifiedIncidents: List<VerifiedIncidentItem> = emptyList()
    )

    data class ContextWeather(
        val pointId: String,
        val distanceKm: Double,
        val current: WeatherCurrent?,
        val hourly: List<WeatherHourly>,
        val daily: List<WeatherDaily> = emptyList(),
        val source: String,
        val updatedAt: String
    )

    data class GaugeSeriesPoint(val t: String, val levelM: Double)

    /**
     * bannerKey is the storage key checked against dismissedKeys. slotKey is LOCAL or PIN_
     * followed by a pin id.
     */
    data class HazardBannerCandidate(
        val bannerKey: String,
        val notificationKey: String,
        val title: String,
        val body: String,
        val slotKey: String = "LOCAL"
    ) {
        val combinedText: String get() = "$title — $body"
    }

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

    /**
     * date is required; the parser skips daily entries without one.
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
     * t may be blank when the server omitted it.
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
