/*
 * Resolves a latitude and longitude to district, DS and GN units without a network, returned as
 * PublicContextManager place objects. A lookup first tries an in-memory map of places learned from
 * online answers, keyed by the point rounded to two decimals. On a miss it falls back to a
 * built-in table of coarse rectangles, chosen by a point-in-polygon test and then by the nearest
 * centre. The rectangle path knows only district and DS, so its GN unit is a placeholder.
 * learnFromOnlinePlace must have run for a cell before the learned path can answer there, and
 * resolveOfflinePlace and createOfflineContextResponse wrap the same lookup in other result
 * shapes.
 */
package lk.gov.dmc.sldms.mobile.data

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.core.LocationCoordinateUtils

/**
 * As an object, its learned map is one shared instance for the whole process, so every caller sees
 * places learned by any other caller.
 */
object OfflinePlaceResolver {

    /**
     * Name of the private shared-preferences file that saveLearnedEntryToPrefs writes to.
     */
    private const val PREFS_NAME = "sldms_offline_place_cache"
    /**
     * Prefix for per-cell preference keys; the cell key is appended after an underscore, e.g.
     * "learned_places_v1_6.93,79.86".
     */
    private const val KEY_LEARNED_PLACES = "learned_places_v1"
    /**
     * Maps cellKey strings to the last place learned in that cell. A ConcurrentHashMap lets learn
     * and resolve calls on different threads put and get without outer locking.
     */
    private val learnedEntries: ConcurrentHashMap<String, LearnedPlaceEntry> = ConcurrentHashMap()

    /**
     * Flat copy of a ContextPlace's three admin units. lat and lon hold the exact point that was
     * learned, not the cell's rounded corner, and updatedAt is kept as the online answer gave it.
     */
    data class LearnedPlaceEntry(
        val lat: Double,
        val lon: Double,
        val districtPcode: String,
        val districtEn: String,
        val districtSi: String?,
        val districtTa: String?,
        val dsPcode: String,
        val dsEn: String,
        val dsSi: String?,
        val dsTa: String?,
        val gnPcode: String,
        val gnEn: String,
        val gnSi: String?,
        val gnTa: String?,
        val updatedAt: String
    )

    /**
     * Stores an online answer so later offline lookups in the same two-decimal cell return it.
     * Without a context the entry lives only in memory; with one it is also written to
     * preferences.
     */
    fun learnFromOnlinePlace(
        lat: Double,
        lon: Double,
        place: PublicContextManager.ContextPlace,
        context: Context? = null
    ) {
        // Points outside the accepted bounds are dropped silently, so the map never holds keys
        // that the resolver, which applies the same check, could not reach.
        if (!LocationCoordinateUtils.isValidSriLankaBounds(lat, lon)) return
        // Every point that rounds to the same cell shares one key, so a later learn in that cell
        // replaces the earlier entry.
        val key = cellKey(lat, lon)
        val entry = LearnedPlaceEntry(
            lat = lat,
            lon = lon,
            districtPcode = place.district.pcode,
            districtEn = place.district.nameEn,
            districtSi = place.district.nameSi,
            districtTa = place.district.nameTa,
            dsPcode = place.ds.pcode,
            dsEn = place.ds.nameEn,
            dsSi = place.ds.nameSi,
            dsTa = place.ds.nameTa,
            gnPcode = place.gn.pcode,
            gnEn = place.gn.nameEn,
            gnSi = place.gn.nameSi,
            gnTa = place.gn.nameTa,
            updatedAt = place.updatedAt
        )
        // Stored in memory first, so the entry is usable even if the preference write below fails.
        learnedEntries[key] = entry
        // The persisted form is a reduced copy; the map entry above keeps all fields.
        context?.let { saveLearnedEntryToPrefs(it, key, entry) }
    }

    /**
     * Empties only the in-memory map; values already written to shared preferences are left in
     * place.
     */
    fun clearLearnedCache() {
        learnedEntries.clear()
    }

    /**
     * Returns null only when the point fails the bounds check. Any other point gets a place, from
     * the learned cache if its cell is known and otherwise from the built-in boxes, which answer
     * even for points outside every box.
     */
    fun resolveOfflineContextPlace(lat: Double, lon: Double): PublicContextManager.ContextPlace? {
        // Same bounds gate as learnFromOnlinePlace, so no learned key and no box is consulted for
        // such points.
        if (!LocationCoordinateUtils.isValidSriLankaBounds(lat, lon)) return null

        // Rounds the query the same way learning did; for example, 6.9271, 79.8612 and 6.9349,
        // 79.8558 both become "6.93,79.86" and share one entry.
        val key = cellKey(lat, lon)
        // A learned hit returns at once and takes priority over the boxes, rebuilding the three
        // AdminUnits with fixed level strings and tagging the source as the learned cache.
        learnedEntries[key]?.let { learned ->
            return PublicContextManager.ContextPlace(
                district = PublicContextManager.AdminUnit(
                    pcode = learned.districtPcode,
                    nameEn = learned.districtEn,
                    nameSi = learned.districtSi,
                    nameTa = learned.districtTa,
                    level = "district"
                ),
                ds = PublicContextManager.AdminUnit(
                    pcode = learned.dsPcode,
                    nameEn = learned.dsEn,
                    nameSi = learned.dsSi,
                    nameTa = learned.dsTa,
                    level = "ds"
                ),
                gn = PublicContextManager.AdminUnit(
                    pcode = learned.gnPcode,
                    nameEn = learned.gnEn,
                    nameSi = learned.gnSi,
                    nameTa = learned.gnTa,
                    level = "gn"
                ),
                source = "offline_learned_cache",
                updatedAt = learned.updatedAt
            )
        }

        // Of the built-in boxes that hold the point, the one whose centre is nearest wins
        var bestMatch = builtInPolygons.filter { isPointInPolygon(lat, lon, it.polygon) }
            .minByOrNull { haversineKm(lat, lon, it.centerLat, it.centerLon) }
        
        // If no polygon contains the point, fall back to the nearest polygon centre
        if (bestMatch == null) {
            // Runs only when no box's ray-casting test holds the point. It compares great-circle
            // distance to each box's stated centre, so the chosen district can be one whose box
            // lies some way off.
            bestMatch = builtInPolygons.minByOrNull { 
                // Distance here is to centerLat/centerLon, which may differ from the box middle,
                // so the nearest box edge is not what decides.
                haversineKm(lat, lon, it.centerLat, it.centerLon) 
            }
        }

        // Only an empty builtInPolygons would leave bestMatch null at this step.
        if (bestMatch == null) return null

        // Builds the result from the chosen box's district and DS fields; updatedAt is empty
        // because the boxes carry no time.
        return PublicContextManager.ContextPlace(
            district = PublicContextManager.AdminUnit(
                pcode = bestMatch.districtPcode,
                nameEn = bestMatch.districtEn,
                nameSi = bestMatch.districtSi,
                nameTa = bestMatch.districtTa,
                level = "district"
            ),
            ds = PublicContextManager.AdminUnit(
                pcode = bestMatch.dsPcode,
                nameEn = bestMatch.dsEn,
                nameSi = bestMatch.dsSi,
                nameTa = bestMatch.dsTa,
                level = "ds"
            ),
            gn = PublicContextManager.AdminUnit(
                pcode = "${bestMatch.dsPcode}-OFFLINE",
                nameEn = "GN requires connection",
                nameSi = "\u0d9c\u0dca\u200d\u0dbb\u0dcf\u0db8 \u0db1\u0dd2\u0dbd\u0db0\u0dcf\u0dbb\u0dd3 \u0dc0\u0dc3\u0db8 \u0dc3\u0db3\u0dc4\u0dcf \u0dc3\u0db8\u0dca\u0db6\u0db1\u0dca\u0db0\u0dad\u0dcf\u0dc0\u0dba \u0d85\u0dc0\u0dc1\u0dca\u200d\u0dba\u0dba\u0dd2",
                nameTa = "\u0b95\u0bbf\u0bb0\u0bbe\u0bae \u0b85\u0bb2\u0bc1\u0bb5\u0bb2\u0bb0\u0bcd \u0baa\u0bbf\u0bb0\u0bbf\u0bb5\u0bc1\u0b95\u0bcd\u0b95\u0bc1 \u0b87\u0ba3\u0bc8\u0baa\u0bcd\u0baa\u0bc1 \u0ba4\u0bc7\u0bb5\u0bc8",
                level = "gn"
            ),
            source = "offline_polygon_cache",
            updatedAt = ""
        )
    }

    /**
     * Reduces the offline place to English names plus the GN pcode; on the box path that pcode is
     * the DS pcode plus "-OFFLINE", e.g. "LK-1104-OFFLINE", and the GN name is the fixed English
     * placeholder.
     */
    fun resolveOfflinePlace(lat: Double, lon: Double): ResolvedPlace? {
        // Null propagates from the resolver, so this also returns null only for points failing the
        // bounds check.
        val ctxPlace = resolveOfflineContextPlace(lat, lon) ?: return null
        // The caller's own coordinates are echoed back rather than the learned entry's exact
        // point.
        return ResolvedPlace(
            district = ctxPlace.district.nameEn,
            dsDivision = ctxPlace.ds.nameEn,
            gnDivision = ctxPlace.gn.nameEn,
            gnPcode = ctxPlace.gn.pcode,
            latitude = lat,
            longitude = lon
        )
    }

    /**
     * Wraps the offline place in a full context response with every live section empty or null, so
     * screens built for online answers can render without a connection.
     */
    fun createOfflineContextResponse(lat: Double, lon: Double): PublicContextManager.PublicContextResponse? {
        // Returns null under the same condition as resolveOfflineContextPlace.
        val ctxPlace = resolveOfflineContextPlace(lat, lon) ?: return null
        // alerts, gauges and shelters are tagged "offline_polygon_cache" whatever path supplied
        // the place; only place.source tells the learned and box paths apart.
        return PublicContextManager.PublicContextResponse(
            contractVersion = "3.0.0",
            nodeId = "offline-device",
            query = PublicContextManager.ContextQuery(
                lat = lat,
                lon = lon,
                gn = null
            ),
            place = ctxPlace,
            alerts = PublicContextManager.ContextAlerts(emptyList(), "offline_polygon_cache", null),
            floodExposure = null,
            weather = null,
            gauges = PublicContextManager.ContextGauges(emptyList(), "offline_polygon_cache", null),

            shelters = PublicContextManager.ContextShelters(emptyList(), "offline_polygon_cache", null),
            freshness = PublicContextManager.ContextFreshness(null, true)
        )
    }

    // Ray-casting algorithm for point-in-polygon
    fun isPointInPolygon(lat: Double, lon: Double, polygon: List<Pair<Double, Double>>): Boolean {
        // Fewer than three vertices enclose no area, so such a list never contains a point.
        if (polygon.size < 3) return false
        // Each crossing of a ray running east from the point flips this flag, so an odd number of
        // crossings means inside.
        var inside = false
        // j trails i by one vertex, starting at the last, so the first edge examined closes the
        // ring from the last vertex to the first.
        var j = polygon.size - 1
        for (i in polygon.indices) {
            // Pairs are (lat, lon), so y is latitude and x is longitude.
            val yi = polygon[i].first
            val xi = polygon[i].second
            val yj = polygon[j].first
            val xj = polygon[j].second
            // An edge counts only if its end latitudes straddle the point's latitude and the
            // edge's longitude at that latitude lies east of the point. Example: the
            // Thimbirigasyaya box with the point 6.9, 79.86 straddles on its east edge at 79.888
            // and its west edge at 79.844, and only 79.888 is east, giving one crossing, so
            // inside.
            val intersect = ((yi > lat) != (yj > lat)) && (lon < (xj - xi) * (lat - yi) / (if (yj - yi == 0.0) 1e-12 else (yj - yi)) + xi)
            if (intersect) {
                // A second crossing on the same ray cancels the first, as happens for a point west
                // of a whole box.
                inside = !inside
            }
            // Advance the trailing vertex so the next edge runs from this vertex to the next.
            j = i
        }
        // Where boxes overlap, more than one can report true; the caller settles this by centre
        // distance. For 7.40, 80.70, both the Kandy and Matale boxes hold it, and Matale wins at
        // about 11.3 km against about 14.2 km.
        return inside
    }

    // Coarse rectangular boundaries covering all 25 Sri Lanka districts
    val builtInPolygons = listOf(
        // WP - Colombo
        OfflineBoundaryPolygon("LK-11", "Colombo", "\u0d9a\u0ddc\u0dc5\u0db9", "\u0b95\u0bca\u0bb4\u0bc1\u0bae\u0bcd\u0baa\u0bc1", "LK-1104", "Thimbirigasyaya", "\u0dad\u0dd2\u0db9\u0dd2\u0dbb\u0dd2\u0d9c\u0dc3\u0dca\u0dba\u0dcf\u0dba", "\u0ba4\u0bbf\u0bae\u0bcd\u0baa\u0bbf\u0bb0\u0bbf\u0b95\u0bb8\u0bcd\u0baf\u0bbe\u0baf", 6.901, 79.861, listOf(
            Pair(6.922, 79.844), Pair(6.922, 79.888), Pair(6.878, 79.888), Pair(6.878, 79.844)
        )),
        OfflineBoundaryPolygon("LK-11", "Colombo", "\u0d9a\u0ddc\u0dc5\u0db9", "\u0b95\u0bca\u0bb4\u0bc1\u0bae\u0bcd\u0baa\u0bc1", "LK-1101", "Colombo", "\u0d9a\u0ddc\u0dc5\u0db9", "\u0b95\u0bca\u0bb4\u0bc1\u0bae\u0bcd\u0baa\u0bc1", 6.942, 79.858, listOf(
            Pair(6.982, 79.835), Pair(6.982, 79.885), Pair(6.922, 79.885), Pair(6.922, 79.835)
        )),
        OfflineBoundaryPolygon("LK-11", "Colombo", "\u0d9a\u0ddc\u0dc5\u0db9", "\u0b95\u0bca\u0bb4\u0bc1\u0bae\u0bcd\u0baa\u0bc1", "LK-1105", "Dehiwala", "\u0daf\u0dd9\u0dc4\u0dd2\u0dc0\u0dbd", "\u0ba4\u0bc6\u0bb9\u0bbf\u0bb5\u0bb3\u0bc8", 6.848, 79.868, listOf(
            Pair(6.878, 79.850), Pair(6.878, 79.892), Pair(6.805, 79.892), Pair(6.805, 79.850)
        )),
        OfflineBoundaryPolygon("LK-11", "Colombo", "\u0d9a\u0ddc\u0dc5\u0db9", "\u0b95\u0bca\u0bb4\u0bc1\u0bae\u0bcd\u0baa\u0bc1", "LK-1106", "Sri Jayawardenepura Kotte", "\u0dc1\u0dca\u200d\u0dbb\u0dd3 \u0da2\u0dba\u0dc0\u0dbb\u0dca\u0db0\u0db1\u0db4\u0dd4\u0dbb \u0d9a\u0ddd\u0da7\u0dca\u0da7\u0dda", "\u0bb8\u0bcd\u0bb0\u0bc0 \u0b9c\u0baf\u0bb5\u0bb0\u0bcd\u0ba4\u0ba9\u0baa\u0bc1\u0bb0 \u0b95\u0bcb\u0b9f\u0bcd\u0b9f\u0bc7", 6.892, 79.920, listOf(
            Pair(6.960, 79.888), Pair(6.960, 80.120), Pair(6.810, 80.120), Pair(6.810, 79.888)
        )),
        // WP - Kalutara
        OfflineBoundaryPolygon("LK-13", "Kalutara", "\u0d9a\u0dc5\u0dd4\u0dad\u0dbb", "\u0b95\u0bb3\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1\u0bb1\u0bc8", "LK-1305", "Millaniya", "\u0db8\u0dd2\u0dbd\u0dca\u0dbd\u0db1\u0dd2\u0dba", "\u0bae\u0bbf\u0bb2\u0bcd\u0bb2\u0ba9\u0bbf\u0baf", 6.695, 80.015, listOf(
            Pair(6.745, 79.965), Pair(6.745, 80.055), Pair(6.655, 80.055), Pair(6.655, 79.965)
        )),
        OfflineBoundaryPolygon("LK-13", "Kalutara", "\u0d9a\u0dc5\u0dd4\u0dad\u0dbb", "\u0b95\u0bb3\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1\u0bb1\u0bc8", "LK-1301", "Kalutara", "\u0d9a\u0dc5\u0dd4\u0dad\u0dbb", "\u0b95\u0bb3\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1\u0bb1\u0bc8", 6.5854, 79.9607, listOf(
            Pair(6.760, 79.880), Pair(6.760, 80.280), Pair(6.380, 80.280), Pair(6.380, 79.880)
        )),
        // WP - Gampaha
        OfflineBoundaryPolygon("LK-12", "Gampaha", "\u0d9c\u0db8\u0dca\u0db4\u0dc4", "\u0b95\u0bae\u0bcd\u0baa\u0bb9\u0bbe", "LK-1201", "Gampaha", "\u0d9c\u0db8\u0dca\u0db4\u0dc4", "\u0b95\u0bae\u0bcd\u0baa\u0bb9\u0bbe", 7.084, 80.0098, listOf(
            Pair(7.320, 79.810), Pair(7.320, 80.220), Pair(6.960, 80.220), Pair(6.960, 79.810)
        )),
        // Central - Kandy
        OfflineBoundaryPolygon("LK-21", "Kandy", "\u0db8\u0dc4\u0db1\u0dd4\u0dc0\u0dbb", "\u0b95\u0ba3\u0bcd\u0b9f\u0bbf", "LK-2101", "Kandy Four Gravets", "\u0db8\u0dc4\u0db1\u0dd4\u0dc0\u0dbb \u0d9a\u0da9\u0dc0\u0dad\u0dca \u0dc3\u0dad\u0dbb", "\u0b95\u0ba3\u0bcd\u0b9f\u0bbf", 7.2906, 80.6337, listOf(
            Pair(7.480, 80.420), Pair(7.480, 80.920), Pair(7.050, 80.920), Pair(7.050, 80.420)
        )),
        // Central - Matale
        OfflineBoundaryPolygon("LK-22", "Matale", "\u0db8\u0dcf\u0dad\u0dbd\u0dda", "\u0bae\u0bbe\u0ba4\u0bcd\u0ba4\u0bb3\u0bc8", "LK-2201", "Matale", "\u0db8\u0dcf\u0dad\u0dbd\u0dda", "\u0bae\u0bbe\u0ba4\u0bcd\u0ba4\u0bb3\u0bc8", 7.4675, 80.6234, listOf(
            Pair(7.950, 80.480), Pair(7.950, 80.880), Pair(7.380, 80.880), Pair(7.380, 80.480)
        )),
        // Central - Nuwara Eliya
        OfflineBoundaryPolygon("LK-23", "Nuwara Eliya", "\u0db1\u0dd4\u0dc0\u0dbb\u0d91\u0dc5\u0dd2\u0dba", "\u0ba8\u0bc1\u0bb5\u0bb0\u0bc6\u0bb2\u0bbf\u0baf\u0bbe", "LK-2301", "Nuwara Eliya", "\u0db1\u0dd4\u0dc0\u0dbb\u0d91\u0dc5\u0dd2\u0dba", "\u0ba8\u0bc1\u0bb5\u0bb0\u0bc6\u0bb2\u0bbf\u0baf\u0bbe", 6.9497, 80.7891, listOf(
            Pair(7.120, 80.450), Pair(7.120, 80.950), Pair(6.750, 80.950), Pair(6.750, 80.450)
        )),
        // Southern - Galle
        OfflineBoundaryPolygon("LK-31", "Galle", "\u0d9c\u0dcf\u0dbd\u0dca\u0dbd", "\u0b95\u0bbe\u0bb2\u0bbf", "LK-3101", "Galle Four Gravets", "\u0d9c\u0dcf\u0dbd\u0dca\u0dbd \u0d9a\u0da9\u0dc0\u0dad\u0dca \u0dc3\u0dad\u0dbb", "\u0b95\u0bbe\u0bb2\u0bbf", 6.0535, 80.2210, listOf(
            Pair(6.420, 79.980), Pair(6.420, 80.450), Pair(5.960, 80.450), Pair(5.960, 79.980)
        )),
        // Southern - Matara
        OfflineBoundaryPolygon("LK-32", "Matara", "\u0db8\u0dcf\u0dad\u0dbb", "\u0bae\u0bbe\u0ba4\u0bcd\u0ba4\u0bb1\u0bc8", "LK-3201", "Matara Four Gravets", "\u0db8\u0dcf\u0dad\u0dbb \u0d9a\u0da9\u0dc0\u0dad\u0dca \u0dc3\u0dad\u0dbb", "\u0bae\u0bbe\u0ba4\u0bcd\u0ba4\u0bb1\u0bc8", 5.9549, 80.5550, listOf(
            Pair(6.380, 80.380), Pair(6.380, 80.720), Pair(5.910, 80.720), Pair(5.910, 80.380)
        )),
        // Southern - Hambantota
        OfflineBoundaryPolygon("LK-33", "Hambantota", "\u0dc4\u0db8\u0dca\u0db6\u0db1\u0dca\u0dad\u0ddc\u0da7", "\u0bb9\u0bae\u0bcd\u0baa\u0bbe\u0ba8\u0bcd\u0ba4\u0bcb\u0b9f\u0bcd\u0b9f\u0bc8", "LK-3301", "Hambantota", "\u0dc4\u0db8\u0dca\u0db6\u0db1\u0dca\u0dad\u0ddc\u0da7", "\u0bb9\u0bae\u0bcd\u0baa\u0bbe\u0ba8\u0bcd\u0ba4\u0bcb\u0b9f\u0bcd\u0b9f\u0bc8", 6.1429, 81.1212, listOf(
            Pair(6.550, 80.680), Pair(6.550, 81.720), Pair(5.980, 81.720), Pair(5.980, 80.680)
        )),
        // Northern - Jaffna
        OfflineBoundaryPolygon("LK-41", "Jaffna", "\u0dba\u0dcf\u0db4\u0db1\u0dba", "\u0baf\u0bbe\u0bb4\u0bcd\u0baa\u0bcd\u0baa\u0bbe\u0ba3\u0bae\u0bcd", "LK-4101", "Jaffna", "\u0dba\u0dcf\u0db4\u0db1\u0dba", "\u0baf\u0bbe\u0bb4\u0bcd\u0baa\u0bcd\u0baa\u0bbe\u0ba3\u0bae\u0bcd", 9.6615, 80.0255, listOf(
            Pair(9.850, 79.650), Pair(9.850, 80.380), Pair(9.450, 80.380), Pair(9.450, 79.650)
        )),
        // Northern - Kilinochchi
        OfflineBoundaryPolygon("LK-42", "Kilinochchi", "\u0d9a\u0dd2\u0dbd\u0dd2\u0db1\u0ddc\u0da0\u0dca\u0da0\u0dd2\u0dba", "\u0b95\u0bbf\u0bb3\u0bbf\u0ba8\u0bca\u0b9a\u0bcd\u0b9a\u0bbf", "LK-4201", "Karachchi", "\u0d9a\u0dbb\u0da0\u0dca\u0da0\u0dd2", "\u0b95\u0bb0\u0bc8\u0b9a\u0bcd\u0b9a\u0bbf", 9.3803, 80.3770, listOf(
            Pair(9.600, 80.050), Pair(9.600, 80.650), Pair(9.200, 80.650), Pair(9.200, 80.050)
        )),
        // Northern - Mannar
        OfflineBoundaryPolygon("LK-43", "Mannar", "\u0db8\u0db1\u0dca\u0db1\u0dcf\u0dbb\u0db8", "\u0bae\u0ba9\u0bcd\u0ba9\u0bbe\u0bb0\u0bcd", "LK-4301", "Mannar Town", "\u0db8\u0db1\u0dca\u0db1\u0dcf\u0dbb\u0db8", "\u0bae\u0ba9\u0bcd\u0ba9\u0bbe\u0bb0\u0bcd", 8.9810, 79.9044, listOf(
            Pair(9.220, 79.680), Pair(9.220, 80.320), Pair(8.620, 80.320), Pair(8.620, 79.680)
        )),
        // Northern - Vavuniya
        OfflineBoundaryPolygon("LK-44", "Vavuniya", "\u0dc0\u0dc0\u0dd4\u0db1\u0dd2\u0dba\u0dcf\u0dc0", "\u0bb5\u0bb5\u0bc1\u0ba9\u0bbf\u0baf\u0bbe", "LK-4401", "Vavuniya", "\u0dc0\u0dc0\u0dd4\u0db1\u0dd2\u0dba\u0dcf\u0dc0", "\u0bb5\u0bb5\u0bc1\u0ba9\u0bbf\u0baf\u0bbe", 8.7542, 80.4982, listOf(
            Pair(9.100, 80.220), Pair(9.100, 80.750), Pair(8.550, 80.750), Pair(8.550, 80.220)
        )),
        // Northern - Mullaitivu
        OfflineBoundaryPolygon("LK-45", "Mullaitivu", "\u0db8\u0dd4\u0dbd\u0dad\u0dd2\u0dc0\u0dca", "\u0bae\u0bc1\u0bb2\u0bcd\u0bb2\u0bc8\u0ba4\u0bcd\u0ba4\u0bc0\u0bb5\u0bc1", "LK-4501", "Maritimepattu", "\u0db8\u0dd0\u0dbb\u0dd2\u0da7\u0dba\u0dd2\u0db8\u0dca\u0db4\u0dad\u0dca\u0dad\u0dd4", "\u0b95\u0bb0\u0bc8\u0ba4\u0bc1\u0bb1\u0bc8\u0baa\u0bcd\u0baa\u0bb1\u0bcd\u0bb1\u0bc1", 9.2671, 80.8142, listOf(
            Pair(9.520, 80.380), Pair(9.520, 81.050), Pair(8.950, 81.050), Pair(8.950, 80.380)
        )),
        // Eastern - Batticaloa
        OfflineBoundaryPolygon("LK-51", "Batticaloa", "\u0db8\u0da9\u0d9a\u0dbd\u0db4\u0dd4\u0dc0", "\u0bae\u0b9f\u0bcd\u0b9f\u0b95\u0bcd\u0b95\u0bb3\u0baa\u0bcd\u0baa\u0bc1", "LK-5101", "Manmunai North", "\u0db8\u0db1\u0dca\u0db8\u0dd4\u0db1\u0dda \u0d8b\u0dad\u0dd4\u0dbb", "\u0bae\u0ba3\u0bcd\u0bae\u0bc1\u0ba9\u0bc8 \u0bb5\u0b9f\u0b95\u0bcd\u0b95\u0bc1", 7.7310, 81.6747, listOf(
            Pair(8.280, 81.250), Pair(8.280, 81.850), Pair(7.400, 81.850), Pair(7.400, 81.250)
        )),
        // Eastern - Ampara
        OfflineBoundaryPolygon("LK-52", "Ampara", "\u0d85\u0db8\u0dca\u0db4\u0dcf\u0dbb", "\u0b85\u0bae\u0bcd\u0baa\u0bbe\u0bb1\u0bc8", "LK-5201", "Ampara", "\u0d85\u0db8\u0dca\u0db4\u0dcf\u0dbb", "\u0b85\u0bae\u0bcd\u0baa\u0bbe\u0bb1\u0bc8", 7.2912, 81.6724, listOf(
            Pair(7.680, 81.050), Pair(7.680, 81.900), Pair(6.500, 81.900), Pair(6.500, 81.050)
        )),
        // Eastern - Trincomalee
        OfflineBoundaryPolygon("LK-53", "Trincomalee", "\u0dad\u0dca\u200d\u0dbb\u0dd2\u0d9a\u0dd4\u0dab\u0dcf\u0db8\u0dbd\u0dba", "\u0ba4\u0bbf\u0bb0\u0bc1\u0b95\u0bcb\u0ba3\u0bae\u0bb2\u0bc8", "LK-5301", "Trincomalee Town and Gravets", "\u0dad\u0dca\u200d\u0dbb\u0dd2\u0d9a\u0dd4\u0dab\u0dcf\u0db8\u0dbd\u0dba", "\u0ba4\u0bbf\u0bb0\u0bc1\u0b95\u0bcb\u0ba3\u0bae\u0bb2\u0bc8", 8.5874, 81.2152, listOf(
            Pair(9.000, 80.780), Pair(9.000, 81.480), Pair(8.150, 81.480), Pair(8.150, 80.780)
        )),
        // North Western - Kurunegala
        OfflineBoundaryPolygon("LK-61", "Kurunegala", "\u0d9a\u0dd4\u0dbb\u0dd4\u0dab\u0dd1\u0d9c\u0dbd", "\u0b95\u0bc1\u0bb0\u0bc1\u0ba8\u0bbe\u0b95\u0bb2\u0bcd", "LK-6101", "Kurunegala", "\u0d9a\u0dd4\u0dbb\u0dd4\u0dab\u0dd1\u0d9c\u0dbd", "\u0b95\u0bc1\u0bb0\u0bc1\u0ba8\u0bbe\u0b95\u0bb2\u0bcd", 7.4818, 80.3609, listOf(
            Pair(8.150, 79.950), Pair(8.150, 80.600), Pair(7.250, 80.600), Pair(7.250, 79.950)
        )),
        // North Western - Puttalam
        OfflineBoundaryPolygon("LK-62", "Puttalam", "\u0db4\u0dd4\u0dad\u0dca\u0dad\u0dbd\u0db8", "\u0baa\u0bc1\u0ba4\u0bcd\u0ba4\u0bb3\u0bae\u0bcd", "LK-6201", "Puttalam", "\u0db4\u0dd4\u0dad\u0dca\u0dad\u0dbd\u0db8", "\u0baa\u0bc1\u0ba4\u0bcd\u0ba4\u0bb3\u0bae\u0bcd", 8.0362, 79.8283, listOf(
            Pair(8.600, 79.680), Pair(8.600, 80.180), Pair(7.280, 80.180), Pair(7.280, 79.680)
        )),
        // North Central - Anuradhapura
        OfflineBoundaryPolygon("LK-71", "Anuradhapura", "\u0d85\u0db1\u0dd4\u0dbb\u0dcf\u0db0\u0db4\u0dd4\u0dbb\u0dba", "\u0b85\u0ba9\u0bc1\u0bb0\u0bbe\u0ba4\u0baa\u0bc1\u0bb0\u0bae\u0bcd", "LK-7101", "Nuwaragam Palatha East", "\u0db1\u0dd4\u0dc0\u0dbb\u0d9c\u0db8\u0dca \u0db4\u0dc5\u0dcf\u0dad \u0db1\u0dd0\u0d9c\u0dd9\u0db1\u0dc4\u0dd2\u0dbb", "\u0b85\u0ba9\u0bc1\u0bb0\u0bbe\u0ba4\u0baa\u0bc1\u0bb0\u0bae\u0bcd", 8.3114, 80.4037, listOf(
            Pair(8.950, 80.000), Pair(8.950, 80.920), Pair(7.900, 80.920), Pair(7.900, 80.000)
        )),
        // North Central - Polonnaruwa
        OfflineBoundaryPolygon("LK-72", "Polonnaruwa", "\u0db4\u0ddc\u0dc5\u0ddc\u0db1\u0dca\u0db1\u0dbb\u0dd4\u0dc0", "\u0baa\u0bca\u0bb2\u0ba9\u0bcd\u0ba9\u0bb1\u0bc1\u0bb5\u0bc8", "LK-7201", "Thamankaduwa", "\u0dad\u0db8\u0db1\u0dca\u0d9a\u0da9\u0dd4\u0dc0", "\u0ba4\u0bae\u0ba9\u0bcd\u0b95\u0b9f\u0bc1\u0bb5", 7.9403, 81.0188, listOf(
            Pair(8.350, 80.750), Pair(8.350, 81.380), Pair(7.650, 81.380), Pair(7.650, 80.750)
        )),
        // Uva - Badulla
        OfflineBoundaryPolygon("LK-81", "Badulla", "\u0db6\u0daf\u0dd4\u0dbd\u0dca\u0dbd", "\u0baa\u0ba4\u0bc1\u0bb3\u0bc8", "LK-8101", "Badulla", "\u0db6\u0daf\u0dd4\u0dbd\u0dca\u0dbd", "\u0baa\u0ba4\u0bc1\u0bb3\u0bc8", 6.9934, 81.0550, listOf(
            Pair(7.450, 80.820), Pair(7.450, 81.280), Pair(6.650, 81.280), Pair(6.650, 80.820)
        )),
        // Uva - Moneragala
        OfflineBoundaryPolygon("LK-82", "Moneragala", "\u0db8\u0ddc\u0dab\u0dbb\u0dcf\u0d9c\u0dbd", "\u0bae\u0bca\u0ba3\u0bb0\u0bbe\u0b95\u0bb2\u0bc8", "LK-8201", "Moneragala", "\u0db8\u0ddc\u0dab\u0dbb\u0dcf\u0d9c\u0dbd", "\u0bae\u0bca\u0ba3\u0bb0\u0bbe\u0b95\u0bb2\u0bc8", 6.8728, 81.3507, listOf(
            Pair(7.350, 81.050), Pair(7.350, 81.680), Pair(6.350, 81.680), Pair(6.350, 81.050)
        )),
        // Sabaragamuwa - Ratnapura
        OfflineBoundaryPolygon("LK-91", "Ratnapura", "\u0dbb\u0dad\u0dca\u0db1\u0db4\u0dd4\u0dbb", "\u0b87\u0bb0\u0ba4\u0bcd\u0ba4\u0bbf\u0ba9\u0baa\u0bc1\u0bb0\u0bbf", "LK-9101", "Ratnapura", "\u0dbb\u0dad\u0dca\u0db1\u0db4\u0dd4\u0dbb", "\u0b87\u0bb0\u0ba4\u0bcd\u0ba4\u0bbf\u0ba9\u0baa\u0bc1\u0bb0\u0bbf", 6.6828, 80.3992, listOf(
            Pair(6.950, 80.180), Pair(6.950, 80.880), Pair(6.320, 80.880), Pair(6.320, 80.180)
        )),
        // Sabaragamuwa - Kegalle
        OfflineBoundaryPolygon("LK-92", "Kegalle", "\u0d9a\u0dd1\u0d9c\u0dbd\u0dca\u0dbd", "\u0b95\u0bc7\u0b95\u0bbe\u0bb2\u0bc8", "LK-9201", "Kegalle", "\u0d9a\u0dd1\u0d9c\u0dbd\u0dca\u0dbd", "\u0b95\u0bc7\u0b95\u0bbe\u0bb2\u0bc8", 7.2513, 80.3464, listOf(
            Pair(7.420, 80.150), Pair(7.420, 80.550), Pair(6.920, 80.550), Pair(6.920, 80.150)
        ))
    )

    /**
     * polygon holds (lat, lon) pairs. The built-in boxes list their corners as NW, NE, SE, SW.
     * centerLat/centerLon need not lie at the geometric middle of the box. Where boxes overlap,
     * resolveOfflineContextPlace takes the one whose centre is nearest the point, as does the
     * fallback for a point outside every box; for example, Millaniya lies wholly inside the
     * Kalutara box, and points in it are nearer Millaniya's centre.
     */
    data class OfflineBoundaryPolygon(
        val districtPcode: String,
        val districtEn: String,
        val districtSi: String,
        val districtTa: String,
        val dsPcode: String,
        val dsEn: String,
        val dsSi: String,
        val dsTa: String,
        val centerLat: Double,
        val centerLon: Double,
        val polygon: List<Pair<Double, Double>>
    )

    /**
     * Great-circle distance in kilometres on a sphere of radius 6371 km; the resolver only ranks
     * its values, so spherical error does not change which centre is nearest by a clear margin.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        // Differences are taken in degrees and then turned into radians for the trigonometric
        // functions.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the points; with a latitude change of 0.01 degrees
        // and none in longitude, a is about 7.6e-9.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // c is the central angle in radians; for that example c is about 0.000175, giving about
        // 1.11 km.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }

    /**
     * Two decimals in degrees give cells about 1.1 km tall; Locale.US keeps the decimal point a
     * dot so keys match whatever the device locale is.
     */
    private fun cellKey(lat: Double, lon: Double): String {
        // Rounding, not truncation: 6.925 and 6.934 both map to 6.93, so a cell is centred on its
        // key.
        return String.format(Locale.US, "%.2f,%.2f", lat, lon)
    }

    // Serialize learned places to shared preferences, ignoring any failure
    private fun saveLearnedEntryToPrefs(ctx: Context, key: String, entry: LearnedPlaceEntry) {
        // Any failure, including a missing preferences file or a bad context, is swallowed, so
        // learning from an online answer never throws because of storage.
        try {
            // MODE_PRIVATE keeps the file readable only by this app.
            val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Fields are joined with "|" in a fixed order: lat, lon, district pcode and English
            // name, DS pcode and English name, GN pcode and English name, then updatedAt. The
            // Sinhala and Tamil names are not written.
            val sb = StringBuilder()
            sb.append(entry.lat).append("|")
            sb.append(entry.lon).append("|")
            sb.append(entry.districtPcode).append("|")
            sb.append(entry.districtEn).append("|")
            sb.append(entry.dsPcode).append("|")
            sb.append(entry.dsEn).append("|")
            sb.append(entry.gnPcode).append("|")
            sb.append(entry.gnEn).append("|")
            sb.append(entry.updatedAt)
            // One preference key per cell, so a later learn in the same cell overwrites the stored
            // string. apply() queues the write to disk without blocking the caller.
            prefs.edit().putString("${KEY_LEARNED_PLACES}_$key", sb.toString()).apply()
        } catch (_: Throwable) {
        }
    }
}
