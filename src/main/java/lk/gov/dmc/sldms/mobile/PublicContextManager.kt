package lk.gov.dmc.sldms.mobile

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import lk.gov.dmc.sldms.mobile.core.LocationCoordinateUtils
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

object PublicContextManager {

    private const val SAME_AREA_CARRYOVER_RADIUS_KM = 2.5

    private val listeners = mutableListOf<(PublicContextResponse?) -> Unit>()
    private var mockContext: PublicContextResponse? = null

    private val NON_ACTIONABLE_ALERT_SEVERITIES = setOf("INFO", "GREEN", "NORMAL", "ALL_CLEAR")
    private val ACTIONABLE_ALERT_SEVERITIES = setOf(
        "CRITICAL", "EXTREME", "EMERGENCY", "RED", "EVACUATE", "WARNING", "SEVERE", "ORANGE",
        "DANGER", "MAJOR", "WATCH", "AMBER", "YELLOW",
    )

    /** Cached weather snapshots keyed by location, paired with the time they were stored. */
    private val openMeteoCache = ConcurrentHashMap<String, Pair<Long, WeatherSnapshot>>()

    /** Replaces the direct weather fetch when set; reset by [resetMock]. */
    var directWeatherFetcherOverride: ((Double, Double, (WeatherSnapshot?) -> Unit) -> Unit)? = null

    @Volatile
    var currentContext: PublicContextResponse? = null
        private set

    @Volatile
    var isFetching: Boolean = false
        private set

    @Volatile
    var lastFetchedLat: Double? = null
        private set

    @Volatile
    var lastFetchedLon: Double? = null
        private set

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
    private val requestSeq = AtomicLong(0L)

    fun currentRequestSeq(): Long = requestSeq.get()

    fun haversineDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        LocationCoordinateUtils.haversineKm(lat1, lon1, lat2, lon2)

    fun setMockContext(mock: PublicContextResponse?) {
        // The sequence is bumped before the context is swapped, so any value read earlier from
        // currentRequestSeq() no longer matches.
        requestSeq.incrementAndGet()
        mockContext = mock
        currentContext = mock
        lastFetchedLat = mock?.query?.lat
        lastFetchedLon = mock?.query?.lon
        isOffline = false
        offlineRelativeTime = null
        notifyListeners()
    }

    fun resetMock() {
        // The numbering restarts at 0 here instead of being bumped.
        requestSeq.set(0)
        directWeatherFetcherOverride = null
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

    fun addListener(listener: (PublicContextResponse?) -> Unit) {
        synchronized(listeners) {
            // A duplicate add is ignored. Removal needs the same lambda instance that was added.
            if (listener !in listeners) listeners.add(listener)
        }
    }

    fun removeListener(listener: (PublicContextResponse?) -> Unit) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    private fun notifyListeners() {
        // Listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners without deadlock or a ConcurrentModificationException.
        val snapshot = synchronized(listeners) { listeners.toList() }
        // Each listener runs inside runCatching, so one that throws does not stop the rest from
        // being notified.
        snapshot.forEach { runCatching { it.invoke(currentContext) } }
    }

    fun formatEta(etaMinutes: Int?): String {
        // Null or negative gives an empty string. For example, 125 gives "2h 5m", 120 gives "2h",
        // 7 gives "7m" and 0 gives "< 1m".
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

    private fun isVerifiedContextShelterObject(shObj: JsonAst.JsonNode.ObjectNode): Boolean {
        // A missing status becomes "", which fails. An empty stage or safety value is allowed, but
        // any other value than the certified or passed one rejects the shelter.
        if (shObj.getString("verification_status")?.trim().orEmpty() != "DMC_CERTIFIED") return false
        val stage = shObj.getString("certification_stage")?.trim()
        if (!stage.isNullOrEmpty() && stage != "DMC_CERTIFIED") return false
        val structural = shObj.getString("structural_safety")?.trim()
        if (!structural.isNullOrEmpty() && structural != "PASSED") return false
        val id = shObj.getString("shelter_id")?.trim().orEmpty()
        if (id.isEmpty() || id.startsWith("osm-", ignoreCase = true)) return false
        val rawName = shObj.getString("name")?.trim().orEmpty()
        if (rawName.isEmpty() || isDemoLabel(rawName)) return false
        // contact_phone wins over phone. A shelter whose only number is the 117 hotline is
        // rejected.
        val phone = (shObj.getString("contact_phone") ?: shObj.getString("phone"))?.trim()
        if (phone == "117") return false
        return true
    }

    internal fun parseSphereToiletRatio(shObj: JsonAst.JsonNode.ObjectNode): String? {
        val s = shObj.getString("sphere_toilet_ratio")?.trim()
        if (!s.isNullOrEmpty()) {
            val lower = s.lowercase(Locale.US)
            // The string form is returned as given, without a prefix. Only the 999 markers are
            // dropped.
            if (lower == "999" || lower.endsWith(":999") || lower.contains("1:999")) return null
            return s
        }
        // The number is read only when no non-empty string is present. Values of 0 or less and 900
        // or more are dropped. For example, 20.0 gives "SPHERE 1:20" and 12.5 gives "SPHERE
        // 1:12.5".
        val n = shObj.getDouble("sphere_toilet_ratio") ?: return null
        if (n <= 0 || n >= 900) return null
        val fmt = if (n % 1.0 == 0.0) n.toInt().toString() else String.format(Locale.US, "%.1f", n)
        return "SPHERE 1:$fmt"
    }

    internal fun parseFacilitiesList(shObj: JsonAst.JsonNode.ObjectNode): List<String> {
        val arr = shObj.getArray("facilities")
        if (arr != null) {
            // Entries that are blank or not strings are dropped.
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
        // Only keys set to literal true are kept. Unknown keys are title-cased, so "solar__panels"
        // becomes "Solar Panels". The order follows the object's entries.
        return obj.map.entries.mapNotNull { (k, v) ->
            if ((v as? JsonAst.JsonNode.BooleanNode)?.value != true) return@mapNotNull null
            map[k] ?: k.replace('_', ' ').split(' ').filter { it.isNotEmpty() }.joinToString(" ") { w ->
                w.replaceFirstChar { c -> c.uppercaseChar() }
            }
        }
    }

    /** A shelter counts as verified only if DMC certified, structurally passed, and not an OSM, demo or hotline entry. */
    fun isVerifiedContextShelter(s: ContextShelterItem): Boolean {
        // Unlike the JSON check, certification_stage is not looked at here. Values are trimmed
        // before they are compared.
        if (s.verificationStatus.trim() != "DMC_CERTIFIED") return false
        val st = s.structuralSafety?.trim()
        if (!st.isNullOrEmpty() && st != "PASSED") return false
        val id = s.shelterId.trim()
        if (id.isEmpty() || id.startsWith("osm-", ignoreCase = true)) return false
        if (s.name.isBlank() || isDemoLabel(s.name)) return false
        if (s.phone?.trim() == "117") return false
        return true
    }

    fun toCertifiedShelterItem(
        s: ContextShelterItem,
        districtName: String,
        gnName: String,
    ): CertifiedShelterItem {
        val code = s.shelterCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (s.verificationStatus == "DMC_CERTIFIED") "DMC Certified" else ""
        val effRouteStatus = s.routeStatus?.trim()?.takeIf { it.isNotEmpty() }
            ?: s.status?.trim()?.takeIf { it.isNotEmpty() }
        // A non-null elevationMsl is chosen even when it is 0.0, and is then dropped, so
        // elevationM is not consulted in that case.
        val effElevMsl = (s.elevationMsl ?: s.elevationM)?.takeIf { it > 0.0 }
        return CertifiedShelterItem(
            shelterId = s.shelterId,
            shelterName = s.name,
            shelterIdLabel = s.name,
            nameEn = s.name,
            districtName = districtName,
            gnName = gnName,
            lat = s.lat,
            lon = s.lon,
            capacity = s.capacity,
            occupancy = s.occupancy,
            phone = s.phone,
            verified = isVerifiedContextShelter(s),
            shelterCode = code,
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
            shelterCodeRaw = s.shelterCode,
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
     * Sinhala and Tamil names fall back to English. A blank part is left out, and if both parts
     * are blank the GPS placeholder is shown.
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
}
