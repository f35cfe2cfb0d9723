package lk.gov.dmc.sldms.mobile.data

import android.content.Context
import lk.gov.dmc.sldms.mobile.core.SwarmClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Source of admin divisions (District / DS / GN).
 *
 * Lookups go to the in-memory cache first, then (where allowed) the
 * geo-units API, and finally the offline bundle / built-in polygons.
 */
object GeoUnitsRepository {

    /** Backend base URL. */
    var baseUrl: String = "https://node1.geo-api.example"

    /** In-memory cache keyed by "level=ds&parent=CODE". */
    private val cache = ConcurrentHashMap<String, List<GeoUnit>>()

    /**
     * Double-checked flag. The bundle fields below are not volatile, but loadFromBundledJson
     * assigns all of them before setting this to true, so a thread that reads true also sees them.
     */
    @Volatile
    private var bundledLoaded = false
    private var bundledDistricts: List<GeoUnit> = emptyList()
    private var bundledDsByDist: Map<String, List<GeoUnit>> = emptyMap()
    private var bundledGnByDs: Map<String, List<GeoUnit>> = emptyMap()
    /** All GNs in a flat list — built once, reused for offline nearest search. */
    private var bundledAllGns: List<GeoUnit> = emptyList()
    /** Quick lookup of the DS row that owns a given DS pcode. */
    private var bundledDsByPcode: Map<String, GeoUnit> = emptyMap()
    /** Quick lookup of the district row that owns a given district pcode. */
    private var bundledDistByPcode: Map<String, GeoUnit> = emptyMap()
    private val bundledLock = Any()

    /**
     * Normalize a SL Pcode for matching: trims, drops dashes and uppercases,
     * so `EP-8` and `EP8` compare equal.
     */
    fun normalizePcode(raw: String): String = raw.trim().replace("-", "").uppercase(Locale.US)

    val isBundledLoaded: Boolean get() = bundledLoaded

    /**
     * Load the offline admin-units bundle (`assets/sl_admin_units.json`) into memory.
     * Idempotent. Falls back to reading the file from disk when there is no
     * [Context] or the asset cannot be read.
     */
    fun initialize(context: Context?) {
        if (bundledLoaded) return
        synchronized(bundledLock) {
            // Re-checked under the lock so only one thread parses the bundle.
            if (bundledLoaded) return
            val json = if (context != null) {
                runCatching {
                    context.assets.open("sl_admin_units.json")
                        .bufferedReader(Charsets.UTF_8).use { it.readText() }
                }.getOrElse { loadAssetFromDiskFallback() }
            } else {
                loadAssetFromDiskFallback()
            }
            // A blank file, or a bundle with no district rows, leaves bundledLoaded false, so
            // later calls try to load again.
            if (!json.isNullOrBlank()) loadFromBundledJson(json)
        }
    }

    /** Lazy auto-init for internal callers. */
    private fun ensureBundledLoaded() {
        // Passes null, so only the disk paths are tried. On a device the bundle loads from assets
        // only if initialize was first called with a Context. Until a load succeeds, every call
        // repeats the lookup.
        if (!bundledLoaded) initialize(null)
    }

    /**
     * Disk fallback used when no Android asset is available. Looks up
     * `sl_admin_units.json` under a few common project-relative paths.
     */
    private fun loadAssetFromDiskFallback(): String? {
        val candidates = listOf(
            File("app/src/main/assets/sl_admin_units.json"),
            File("src/main/assets/sl_admin_units.json"),
            File("../app/src/main/assets/sl_admin_units.json"),
        )
        // Paths resolve against the process working directory. The first existing file wins, and
        // if reading it fails, null is returned without trying the rest.
        for (f in candidates) {
            if (f.exists() && f.isFile) {
                return runCatching { f.readText(Charsets.UTF_8) }.getOrNull()
            }
        }
        return null
    }

    /**
     * Parse the compact bundled JSON shape:
     * ```
     * { "units": [ ["<pcode>","<parent>","<level>","<name_en>",lat,lon], ... ] }
     * ```
     */
    internal fun loadFromBundledJson(json: String) {
        val unitsKey = json.indexOf("\"units\"")
        if (unitsKey < 0) return
        val bracketOpen = json.indexOf('[', unitsKey)
        if (bracketOpen < 0) return

        val districts = ArrayList<GeoUnit>(32)
        val dsByDist = HashMap<String, MutableList<GeoUnit>>(36)
        val gnByDs = HashMap<String, MutableList<GeoUnit>>(400)

        // Start past the outer '[' so the units array itself is not taken as a row.
        var i = bracketOpen + 1
        val n = json.length
        while (i < n) {
            val rowStart = json.indexOf('[', i)
            if (rowStart < 0) break
            val end = findMatchingBracket(json, rowStart)
            if (end < 0) break
            val row = parseCompactTuple(json, rowStart + 1, end)
            if (row != null) {
                // Group DS and GN rows under the normalized parent pcode.
                when (row.level) {
                    "district" -> districts.add(row)
                    "ds" -> dsByDist.getOrPut(normalizePcode(row.parentPcode)) { ArrayList() }.add(row)
                    "gn" -> gnByDs.getOrPut(normalizePcode(row.parentPcode)) { ArrayList() }.add(row)
                }
            }
            i = end + 1
        }

        // Nothing is published unless at least one district row was parsed. A bundle without
        // districts keeps every map empty.
        if (districts.isNotEmpty()) {
            bundledDistricts = districts.sortedBy { it.nameEn }
            bundledDsByDist = dsByDist.mapValues { it.value.sortedBy { g -> g.nameEn } }
            bundledGnByDs = gnByDs.mapValues { it.value.sortedBy { g -> g.nameEn } }
            bundledDistByPcode = bundledDistricts.associateBy { normalizePcode(it.pcode) }
            bundledDsByPcode = bundledDsByDist.values.flatten().associateBy { normalizePcode(it.pcode) }
            // Flat GN list, restricted to the Sri Lanka bounding box.
            bundledAllGns = bundledGnByDs.values.flatten().filter { g ->
                g.latitude in 5.8..10.0 && g.longitude in 79.4..82.0
            }
            // This must stay the last assignment, because the volatile write is what publishes the
            // fields set above to readers that skip the lock.
            bundledLoaded = true
        }
    }

    /**
     * Pure synchronous resolve — no network, no caching side effects. Returns null
     * if [lat]/[lon] is outside Sri Lanka or no fallback polygon is available.
     * Uses a nearest-centroid search over the bundled GNs, then the built-in
     * polygons when the bundle gives no full hierarchy.
     */
    fun resolveAdminHierarchyByCoordsInstant(lat: Double, lon: Double): Triple<GeoUnit, GeoUnit, GeoUnit>? {
        // Same box that filters bundledAllGns. Points outside it return null before the bundle is
        // loaded.
        if (lat !in 5.8..10.0 || lon !in 79.4..82.0) return null
        ensureBundledLoaded()

        val gns = bundledAllGns
        if (gns.isNotEmpty()) {
            // Scales longitude differences to the length of latitude ones. At lat 7.0, cos is
            // about 0.993, so a pad of 0.16 is roughly 18 km in either direction.
            val cosLat = kotlin.math.cos(Math.toRadians(lat))

            // Pass 1: only GNs whose centroid lies within BBOX_PAD of the point
            // (longitude scaled by cos(lat)).
            var best: GeoUnit? = null
            // Shared by both passes. Pass 2 only runs when pass 1 found nothing, so it still
            // starts at MAX_VALUE.
            var bestDistSq = Double.MAX_VALUE
            for (gn in gns) {
                val dLat = lat - gn.latitude
                if (dLat > BBOX_PAD || dLat < -BBOX_PAD) continue
                val dLon = (lon - gn.longitude) * cosLat
                if (dLon > BBOX_PAD || dLon < -BBOX_PAD) continue
                val dSq = dLat * dLat + dLon * dLon
                if (dSq < bestDistSq) { bestDistSq = dSq; best = gn }
            }

            // Pass 2 (fallback): nothing close enough — full-scan nearest centroid.
            if (best == null) {
                for (gn in gns) {
                    val dLat = lat - gn.latitude
                    val dLon = (lon - gn.longitude) * cosLat
                    val dSq = dLat * dLat + dLon * dLon
                    if (dSq < bestDistSq) { bestDistSq = dSq; best = gn }
                }
            }
            if (best != null) {
                val ds = bundledDsByPcode[normalizePcode(best.parentPcode)]
                val dist = if (ds != null) bundledDistByPcode[normalizePcode(ds.parentPcode)]
                          else bundledDistByPcode[normalizePcode(best.pcode).take(4)]
                // Both the DS and the district must resolve from the bundle. Otherwise the nearest
                // GN is dropped and the built-in polygons are used.
                if (dist != null && ds != null) {
                    return Triple(dist, ds, best)
                }
            }
        }

        // Last resort: nearest built-in admin polygon centre.
        val poly = OfflinePlaceResolver.builtInPolygons.minByOrNull { p ->
            val dLat = lat - p.centerLat
            val dLon = lon - p.centerLon
            dLat * dLat + dLon * dLon
        } ?: return null
        val distU = GeoUnit(normalizePcode(poly.districtPcode), poly.districtEn, poly.districtSi, poly.districtTa, "district", poly.centerLat, poly.centerLon)
        val dsU = GeoUnit(normalizePcode(poly.dsPcode), poly.dsEn, poly.dsSi, poly.dsTa, "ds", poly.centerLat, poly.centerLon, parentPcode = distU.pcode)
        // Without a bundled GN, a synthetic one is built from the DS pcode plus "005" and the DS
        // names, placed at the query point rather than the polygon centre.
        val gnU = offlineGnFallback(dsU.pcode).firstOrNull() ?: GeoUnit(
            pcode = dsU.pcode + "005",
            nameEn = poly.dsEn,
            nameSi = poly.dsSi,
            nameTa = poly.dsTa,
            level = "gn",
            latitude = lat,
            longitude = lon,
            parentPcode = dsU.pcode,
        )
        return Triple(distU, dsU, gnU)
    }

    /**
     * Reverse-lookup a GN by Pcode in the bundle. Returns null for a blank
     * pcode or when no bundled GN matches.
     */
    fun findGnByPcode(pcode: String): GeoUnit? {
        ensureBundledLoaded()
        val target = normalizePcode(pcode)
        // A pcode made only of spaces or dashes normalizes to blank.
        if (target.isBlank()) return null
        // Linear scan of bundledAllGns, so GNs dropped by the box filter cannot be found here.
        return bundledAllGns.firstOrNull { normalizePcode(it.pcode) == target }
    }

    /**
     * Free-text search backed by the in-memory bundle. Matches name_en
     * (substring, case-insensitive) or the normalized pcode. Capped at
     * [limit] results; never hits the network.
     *
     * Returns (gn, ds, district) tuples.
     */
    fun searchGnsInstant(query: String, limit: Int = 25): List<Triple<GeoUnit, GeoUnit?, GeoUnit?>> {
        ensureBundledLoaded()
        val q = query.trim().lowercase(Locale.US)
        // Built from the raw query. A blank query normalizes to "", which every pcode contains, so
        // the first [limit] GNs are returned.
        val normQ = normalizePcode(query)
        // The size check below runs only after an add, so a limit of 0 or less still returns one
        // result.
        val out = ArrayList<Triple<GeoUnit, GeoUnit?, GeoUnit?>>(limit.coerceAtLeast(1))
        for (gn in bundledAllGns) {
            val nameMatch = q.isEmpty() || gn.nameEn.lowercase(Locale.US).contains(q)
            // Substring match, so a short digit query matches many pcodes.
            val pcodeMatch = normalizePcode(gn.pcode).contains(normQ)
            if (!nameMatch && !pcodeMatch) continue
            val ds = bundledDsByPcode[normalizePcode(gn.parentPcode)]
            val dist = if (ds != null) bundledDistByPcode[normalizePcode(ds.parentPcode)]
                       else bundledDistByPcode[normalizePcode(gn.pcode).take(4)]
            out.add(Triple(gn, ds, dist))
            if (out.size >= limit) break
        }
        return out
    }

    /**
     * Returns the first ']' outside a string, with no nesting count; this holds because compact
     * rows contain no inner arrays. Returns -1 for an unterminated row, which stops the parse
     * loop.
     */
    private fun findMatchingBracket(s: String, openIdx: Int): Int {
        var inStr = false
        var esc = false
        var i = openIdx + 1
        val n = s.length
        while (i < n) {
            val c = s[i]
            when {
                esc -> esc = false
                c == '\\' -> esc = true
                c == '"' -> inStr = !inStr
                !inStr && c == ']' -> return i
            }
            i++
        }
        return -1
    }

    /**
     * Parse one compact row: `["<pcode>","<parent>","<level>","<name_en>",lat,lon]`.
     * Only the first four strings are read; numbers are collected once all four are present.
     */
    private fun parseCompactTuple(s: String, from: Int, to: Int): GeoUnit? {
        // Missing or unparseable coordinates become 0.0, which lies outside the Sri Lanka box.
        // Such GNs stay in gnByDs but never enter bundledAllGns.
        val strings = ArrayList<String>(4)
        val doubles = ArrayList<Double>(2)
        var i = from
        while (i < to) {
            val c = s[i]
            if (c == '"' && strings.size < 4) {
                val sb = StringBuilder()
                i++
                while (i < to) {
                    val ch = s[i]
                    if (ch == '\\' && i + 1 < to) {
                        val next = s[i + 1]
                        // Decode \uXXXX escapes
                        if (next == 'u' && i + 5 < to) {
                            val hex = s.substring(i + 2, i + 6)
                            val code = hex.toIntOrNull(16)
                            if (code != null) {
                                sb.append(code.toChar())
                                i += 6
                                continue
                            }
                        }
                        // Any other escape keeps only the following character, so "\n" becomes
                        // 'n'.
                        sb.append(next)
                        i += 2
                        continue
                    }
                    if (ch == '"') { i++; break }
                    sb.append(ch)
                    i++
                }
                strings.add(sb.toString())
                continue
            }
            if ((c !in '0'..'9' && c != '-') || strings.size < 4) {
                i++
                continue
            }
            val start = i
            // A number runs up to the next comma, ']' or whitespace. An unparseable token is
            // stored as 0.0.
            while (i < to && s[i] != ',' && s[i] != ']' && !s[i].isWhitespace()) i++
            val num = s.substring(start, i).toDoubleOrNull() ?: 0.0
            doubles.add(num)
        }
        if (strings.size < 4) return null
        return GeoUnit(
            pcode = strings[0],
            nameEn = strings[3],
            level = strings[2],
            latitude = doubles.getOrElse(0) { 0.0 },
            longitude = doubles.getOrElse(1) { 0.0 },
            parentPcode = strings[1],
        )
    }

    /** DS divisions for a district from cache or offline data only (no network). */
    fun getDsDivisionsInstant(districtPcode: String): List<GeoUnit> {
        val norm = normalizePcode(districtPcode)
        val key = "level=ds&parent=$norm"
        // A cached empty list counts as a miss.
        cache[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        return offlineDsFallback(districtPcode)
    }

    /** GN divisions for a DS from cache or offline data only (no network). */
    fun getGnDivisionsInstant(dsPcode: String): List<GeoUnit> {
        val norm = normalizePcode(dsPcode)
        val key = "level=gn&parent=$norm"
        cache[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        return offlineGnFallback(dsPcode)
    }

    /** Instant list from cache or bundle only (no network). */
    fun getDistrictsInstant(): List<GeoUnit> {
        val key = "level=district"
        cache[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        return offlineDistrictsFallback()
    }

    /** Returns SL districts: cache, then network, then offline fallback. */
    fun getDistricts(useNetwork: Boolean = true): List<GeoUnit> {
        val key = "level=district"
        cache[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        if (useNetwork) {
            // Only non-empty network results are cached. An empty or failed fetch is retried on
            // the next call, and offline results are never cached.
            val live = fetchFromApi(key)
            if (live.isNotEmpty()) {
                cache[key] = live
                return live
            }
        }
        return offlineDistrictsFallback()
    }

    /**
     * Returns DS Divisions for [districtPcode], network first then offline fallback.
     */
    fun getDsDivisions(districtPcode: String, useNetwork: Boolean = true): List<GeoUnit> {
        val norm = normalizePcode(districtPcode)
        if (norm.isBlank()) return emptyList()
        val key = "level=ds&parent=$norm"
        cache[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        if (useNetwork) {
            val live = fetchFromApi("level=ds&parent=$norm")
                .ifEmpty { if (districtPcode != norm) fetchFromApi("level=ds&parent=$districtPcode") else emptyList() }
            if (live.isNotEmpty()) {
                cache[key] = live
                return live
            }
        }
        return offlineDsFallback(districtPcode)
    }

    /**
     * Returns GN Divisions for [dsPcode], network first then offline fallback.
     */
    fun getGnDivisions(dsPcode: String, useNetwork: Boolean = true): List<GeoUnit> {
        val norm = normalizePcode(dsPcode)
        if (norm.isBlank()) return emptyList()
        val key = "level=gn&parent=$norm"
        cache[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        if (useNetwork) {
            val live = fetchFromApi("level=gn&parent=$norm")
                .ifEmpty { if (dsPcode != norm) fetchFromApi("level=gn&parent=$dsPcode") else emptyList() }
            if (live.isNotEmpty()) {
                cache[key] = live
                return live
            }
        }
        return offlineGnFallback(dsPcode)
    }

    /**
     * Clears only the network and seeded cache; the bundle stays loaded.
     */
    fun clearCache() {
        cache.clear()
    }

    /** Cache seeding helper — caller must use canonical (uppercase, dash-free) pcode in [key]. */
    fun seedCache(key: String, list: List<GeoUnit>) {
        // The key is stored unchecked. Getters look up "level=district", "level=ds&parent=CODE"
        // and "level=gn&parent=CODE".
        cache[key] = list
    }

    // ─── API ──────────────────────────────────────────────────────────────

    fun fetchFromApi(query: String): List<GeoUnit> {
        val path = "/api/v1/public/geo/units?$query"
        return try {
            // Try SwarmClient for the default host
            if (baseUrl == "https://node1.geo-api.example") {
                val resp = SwarmClient.defaultInstance.executeRequestWithFailover(path)
                if (resp.success && resp.statusCode == 200) {
                    val units = parseGeoUnitsJson(resp.body)
                    // A failed or empty SwarmClient response falls through to a direct request to
                    // the same baseUrl.
                    if (units.isNotEmpty()) return units
                }
            }
            // Direct HTTP fallback
            val url = URL(baseUrl.trimEnd('/') + path)
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "GET"
                if (conn.responseCode != 200) return emptyList()
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                parseGeoUnitsJson(json)
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // ─── Offline fallbacks ────────────────────────────────────────────────

    /** Sri Lanka districts from the bundle, else from the built-in polygons. */
    fun offlineDistrictsFallback(): List<GeoUnit> {
        ensureBundledLoaded()
        if (bundledDistricts.isNotEmpty()) return bundledDistricts
        return OfflinePlaceResolver.builtInPolygons
            .distinctBy { normalizePcode(it.districtPcode) }
            .sortedBy { it.districtEn }
            .map { p ->
                GeoUnit(
                    pcode = normalizePcode(p.districtPcode),
                    nameEn = p.districtEn,
                    nameSi = p.districtSi,
                    nameTa = p.districtTa,
                    level = "district",
                    latitude = p.centerLat,
                    longitude = p.centerLon,
                )
            }
    }

    /**
     * DS Divisions keyed by district PCode — offline source.
     * Uses the full bundle when present, then [OfflinePlaceResolver.builtInPolygons].
     */
    fun offlineDsFallback(districtPcode: String): List<GeoUnit> {
        ensureBundledLoaded()
        val normDist = normalizePcode(districtPcode)
        bundledDsByDist[normDist]?.takeIf { it.isNotEmpty() }?.let { return it }
        return OfflinePlaceResolver.builtInPolygons
            .filter { normalizePcode(it.districtPcode) == normDist }
            .distinctBy { normalizePcode(it.dsPcode) }
            .sortedBy { it.dsEn }
            .map { p ->
                GeoUnit(
                    pcode = normalizePcode(p.dsPcode),
                    nameEn = p.dsEn,
                    nameSi = p.dsSi,
                    nameTa = p.dsTa,
                    level = "ds",
                    latitude = p.centerLat,
                    longitude = p.centerLon,
                    parentPcode = normDist,
                )
            }
    }

    /**
     * Returns the bundled GNs for the DS, else one synthetic GN (DS pcode plus "005", DS names,
     * polygon centre). Returns empty when no polygon has this DS pcode.
     */
    fun offlineGnFallback(dsPcode: String): List<GeoUnit> {
        ensureBundledLoaded()
        val normDs = normalizePcode(dsPcode)
        bundledGnByDs[normDs]?.takeIf { it.isNotEmpty() }?.let { return it }
        val poly = OfflinePlaceResolver.builtInPolygons.firstOrNull { normalizePcode(it.dsPcode) == normDs }
            ?: return emptyList()
        val gnPcode = normDs + "005"
        return listOf(
            GeoUnit(
                pcode = gnPcode,
                nameEn = poly.dsEn,
                nameSi = poly.dsSi,
                nameTa = poly.dsTa,
                level = "gn",
                latitude = poly.centerLat,
                longitude = poly.centerLon,
                parentPcode = normDs,
            )
        )
    }

    // ─── JSON parser ──────────────────────────────────────────────────────

    /** Parses the `units` array of objects from a geo-units API response. */
    fun parseGeoUnitsJson(json: String): List<GeoUnit> {
        // Locate: "units":[
        val unitsKey = json.indexOf("\"units\"")
        if (unitsKey < 0) return emptyList()
        val bracketOpen = json.indexOf('[', unitsKey)
        if (bracketOpen < 0) return emptyList()
        val out = ArrayList<GeoUnit>()
        var depth = 0
        var startIdx = -1
        var inString = false
        var escaped = false
        // depth counts braces, so only top-level objects of the units array are cut out. Nested
        // objects stay inside obj, and extractStr takes the first matching key anywhere in it.
        for (i in bracketOpen until json.length) {
            val c = json[i]
            // Escape and quote state are tracked so that braces and brackets inside strings are
            // ignored.
            if (escaped) { escaped = false; continue }
            if (c == '\\') { escaped = true; continue }
            if (c == '"') { inString = !inString; continue }
            if (inString) continue
            when (c) {
                '{' -> { if (depth == 0) startIdx = i; depth++ }
                '}' -> {
                    depth--
                    if (depth == 0 && startIdx >= 0) {
                        val obj = json.substring(startIdx, i + 1)
                        val pcode = extractStr(obj, "pcode")
                        val nameEn = extractStr(obj, "name_en")
                        val level = extractStr(obj, "level")
                        val lat = extractDouble(obj, "lat")
                        val lon = extractDouble(obj, "lon")
                        // Objects without a pcode or name_en are skipped. parentPcode is not read
                        // from API objects.
                        if (pcode.isNotBlank() && nameEn.isNotBlank()) {
                            out += GeoUnit(
                                pcode = pcode,
                                nameEn = nameEn,
                                nameSi = extractStr(obj, "name_si").takeIf { it.isNotBlank() },
                                nameTa = extractStr(obj, "name_ta").takeIf { it.isNotBlank() },
                                level = level,
                                latitude = lat,
                                longitude = lon,
                            )
                        }
                        startIdx = -1
                    }
                }
                ']' -> if (depth == 0) return out
            }
        }
        return out
    }

    private fun extractStr(json: String, key: String): String {
        val m = Regex("\"$key\"\\s*:\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"").find(json)
            ?: return ""
        return m.groupValues[1]
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    private fun extractDouble(json: String, key: String): Double {
        // Accepts an optional minus sign and decimal part but no exponent. A missing key gives
        // 0.0.
        val m = Regex("\"$key\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)").find(json) ?: return 0.0
        return m.groupValues[1].toDoubleOrNull() ?: 0.0
    }

    /** Pad in degrees (longitude scaled by cos(lat)) for the first pass of
     * [resolveAdminHierarchyByCoordsInstant]. */
    private const val BBOX_PAD = 0.16
}
