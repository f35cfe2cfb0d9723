// Stands in for the servers the app talks to, as one HTTPS program in its own JVM process: the DMS
// node (h1.seed.example and the other node hosts of pom.xml's stub.hosts), its sign-in broker
// (/api/v1/auth/google/*), Open-Meteo's forecast API (api.open-meteo.com) and the OpenStreetMap
// tile server (tile.openstreetmap.org). State is in memory, seeded from stubs/seed.json; a small
// control surface for tests lives under /__stub/.
package lk.gov.dmc.sldms.mobile.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private typealias Obj = MutableMap<String, Any?>

object DmsNodeStub {

    private class Reply(
        val code: Int,
        val body: Any?,
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
    )

    // Role sets as the DMS node grants them (the app checks the same names).
    private val MISSION_ROLES = setOf(
        "disaster_officer", "responder", "field_responder", "field_officer", "duty_officer", "tri_forces",
        "police", "district_officer", "shelter_manager", "operator", "officer", "admin", "platform_owner",
    )
    private val GN_ROLES = setOf("gn_officer", "grama_niladhari", "disaster_officer", "admin", "platform_owner")
    private val NATIONAL_ROLES = setOf("admin", "platform_owner", "disaster_officer")
    private val OFFICER_TYPES = setOf(
        "mission_checkin", "mission_complete", "gn_decision", "shelter_sync", "shelter_checkin", "officer_update",
    )
    private val ZONE: ZoneId = ZoneId.of("Asia/Colombo")
    private const val APP_RETURN = "lk.gov.dmc.sldms://oauth2redirect"

    @Volatile private var offline = false
    private var seq = 1000
    private lateinit var started: Instant
    private var node: Obj = mutableMapOf()
    private var places = listOf<Obj>()
    private var alerts = listOf<Obj>()
    private var gauges = listOf<Obj>()
    private var shelters = listOf<Obj>()
    private var incidents = listOf<Obj>()
    private var users = listOf<Obj>()
    private var officerTokens = listOf<Obj>()
    private var missions = listOf<Obj>()
    private var apks = listOf<Obj>()
    private var relay: Obj = mutableMapOf()
    private var relayExpiresAt = ""
    private val submissions = mutableListOf<Obj>()
    private val attachments = mutableListOf<Obj>()
    private val profileSyncs = mutableListOf<Obj>()
    private val missionRecords = mutableListOf<Obj>()
    private val gnDecisions = mutableListOf<Obj>()

    // The relay-number signing key: made at start, so only this process can sign.
    private val relayKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val relayPublicKeyHex: String = hex(relayKeys.public.encoded.takeLast(32).toByteArray())
    private val tilePng: ByteArray by lazy {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(0xF2, 0xEF, 0xE9); fillRect(0, 0, 256, 256); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("java.awt.headless", "true")
        load()
        val pass = System.getProperty("stub.pass", "stub-only-pass").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore", "target/stub-key.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val port = System.getProperty("stub.port", "443").toInt()
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newFixedThreadPool(8)
        server.start()
        println("DmsNodeStub listening on https://127.0.0.1:$port (relay key $relayPublicKeyHex)")
    }

    // ── Seed ─────────────────────────────────────────────────────────────────

    @Synchronized
    private fun load() {
        val file = File(System.getProperty("stub.seed", "stubs/seed.json"))
        @Suppress("UNCHECKED_CAST")
        val seed = plain(JSONObject(file.readText())) as Obj
        started = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        fun list(k: String) = seed.l(k).onEach { o ->
            // Relative seed times become absolute ones.
            o.d("issued_min_ago")?.let { o["issued_at"] = ago(it) }
            o.d("expires_in_h")?.let { o["expires_at"] = started.plusSeconds((it * 3600).toLong()).toString() }
            o.d("observed_min_ago")?.let { o["observed_at"] = ago(it) }
            o.d("verified_min_ago")?.let { o["verified_at"] = ago(it) }
            o.d("submitted_min_ago")?.let { o["submitted_at"] = ago(it) }
            o.keys.removeAll { it.endsWith("_min_ago") || it.endsWith("_in_h") }
        }
        node = seed.o("node") ?: mutableMapOf()
        places = list("places"); alerts = list("alerts"); gauges = list("gauges"); shelters = list("shelters")
        incidents = list("verified_incidents"); users = list("users"); officerTokens = list("officer_tokens")
        missions = list("missions"); apks = list("apks")
        relay = seed.o("relay_numbers") ?: mutableMapOf()
        relayExpiresAt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .format(started.plus(48, ChronoUnit.HOURS).atZone(ZoneId.of("UTC")))
        users.forEach { u -> u.l("postings").forEach { validUntil(it) } }
        officerTokens.forEach { t -> t.o("posting")?.let { validUntil(it) } }
        submissions.clear(); attachments.clear(); profileSyncs.clear(); missionRecords.clear(); gnDecisions.clear()
        offline = false
    }

    private fun validUntil(p: Obj) {
        p.d("valid_days")?.let { p["validUntilUnix"] = started.epochSecond + (it * 86400).toLong() }
        p.remove("valid_days")
    }

    // ── Dispatch ─────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        if (offline && !path.startsWith("/__stub/")) {
            // Unreachable: drop the connection without an answer.
            ex.close()
            return
        }
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val m = ex.requestMethod.uppercase()
        val r = try {
            val q = query(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) {
                when {
                    path.startsWith("/__stub/") -> control(m, path, q)
                    host == "api.open-meteo.com" -> weather(path, q)
                    host == "tile.openstreetmap.org" -> tile(path)
                    path.startsWith("/api/v1/auth/google/") -> broker(m, path, q, body)
                    path.startsWith("/api/v1/public/") -> public(m, path, q, body)
                    path.startsWith("/api/v1/mobile/submissions") -> submissions(m, path, body, bearer(ex.requestHeaders))
                    path.startsWith("/api/v1/missions/") -> missionsApi(m, path, body, ex.requestHeaders)
                    path.startsWith("/api/v1/mobile/field/") || path == "/api/v1/citizen/verify/gn-decision" ->
                        field(m, path, q, body, bearer(ex.requestHeaders))
                    path.startsWith("/api/v1/me") || path.startsWith("/api/v1/auth/") ||
                        path.startsWith("/api/v1/citizen/") || path.startsWith("/api/v1/identity/") ->
                        identity(m, path, body, bearer(ex.requestHeaders))
                    else -> feeds(m, path)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Reply(500, mapOf("error" to "INTERNAL", "detail" to e.toString()))
        }
        println("$m $host$path -> ${r.code}")
        val bytes = when (val b = r.body) {
            is ByteArray -> b
            is String -> b.toByteArray(Charsets.UTF_8)
            null -> ByteArray(0)
            else -> js(b).toByteArray(Charsets.UTF_8)
        }
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun err(code: Int, error: String, detail: String? = null) =
        Reply(code, linkedMapOf("error" to error, "detail" to detail).filterValues { it != null })

    private val notFound get() = err(404, "NOT_FOUND")
    private val noMethod get() = err(405, "METHOD_NOT_ALLOWED")

    // ── Control surface for tests and the console ───────────────────────────

    private fun control(m: String, path: String, q: Map<String, String>): Reply = when ("$m $path") {
        "GET /__stub/state" -> Reply(200, linkedMapOf(
            "offline" to offline,
            "relay_pubkey_hex" to relayPublicKeyHex,
            "submissions" to submissions,
            "attachments" to attachments,
            "citizens" to users.map { u ->
                linkedMapOf(
                    "user_id" to u["user_id"], "display_name" to u["display_name"], "roles" to u["roles"],
                    "citizen_status" to u["citizen_status"], "home_gn_pcode" to u["home_gn_pcode"],
                    "full_name" to u["full_name"], "nic_number_masked" to mask(u.s("nic_number")),
                    "phone_e164" to u["phone_e164"], "submitted_at" to u["submitted_at"],
                )
            },
            "gn_decisions" to gnDecisions,
            "profile_syncs" to profileSyncs,
            "mission_records" to missionRecords,
            "missions" to missions.map { linkedMapOf("mission_id" to it["mission_id"], "status" to it["status"]) },
            "shelters" to shelters.map {
                linkedMapOf("shelter_id" to it["shelter_id"], "current_occupancy" to it["current_occupancy"],
                    "capacity" to it["capacity"], "open_status" to it["open_status"])
            },
        ))
        "POST /__stub/offline" -> {
            offline = q["on"] == "1" || q["on"] == "true"
            Reply(200, mapOf("offline" to offline))
        }
        "POST /__stub/reset" -> { load(); Reply(200, mapOf("reset" to true)) }
        // The node's admin changes a user's roles (e.g. takes the field roles away).
        "POST /__stub/roles" -> users.firstOrNull { it.s("user_id") == q["user"] }?.let { u ->
            u["roles"] = q["roles"].orEmpty().split(',').filter { it.isNotBlank() }
            Reply(200, mapOf("roles" to u["roles"]))
        } ?: notFound
        else -> notFound
    }

    // ── Public context (E1, E2) and the public emergency post ───────────────

    private fun public(m: String, path: String, q: Map<String, String>, body: String): Reply = when ("$m $path") {
        "GET /api/v1/public/context" -> context(q)
        "GET /api/v1/public/reverse-admin" -> {
            val lat = q["lat"]?.toDoubleOrNull()
            val lon = q["lon"]?.toDoubleOrNull()
            val p = if (lat != null && lon != null) nearestPlace(lat, lon) else null
            when {
                lat == null || lon == null -> err(400, "LAT_LON_REQUIRED")
                p == null -> err(404, "NO_ADMIN_UNIT", "No administrative unit near this point")
                else -> Reply(200, admin(p))
            }
        }
        "POST /api/v1/public/emergency" -> obj(body)?.let { b ->
            val s = store("public_emergency", b.s("reporter_id").ifBlank { "guest" }, null, b, null)
            Reply(201, linkedMapOf("ref" to s["submission_id"], "status" to "accepted"))
        } ?: err(400, "INVALID_JSON")
        else -> notFound
    }

    private fun context(q: Map<String, String>): Reply {
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        val gnQ = q["gn"]?.trim().orEmpty()
        val place = when {
            lat != null && lon != null -> nearestPlace(lat, lon)
            gnQ.isNotEmpty() -> places.firstOrNull { it.o("gn")!!.s("pcode").equals(gnQ, true) }
            else -> return err(400, "LAT_LON_OR_GN_REQUIRED")
        } ?: return err(404, "NO_PLACE", "No place of this node covers the query")
        val pLat = lat ?: place.d("lat")!!
        val pLon = lon ?: place.d("lon")!!
        val district = place.o("district")!!.s("pcode")
        val gn = place.o("gn")!!.s("pcode")
        val now = now()
        val res = linkedMapOf<String, Any?>(
            "contract_version" to "3.0.0",
            "node_id" to node["node_id"],
            "query" to (if (lat != null && lon != null) linkedMapOf("lat" to lat, "lon" to lon) else linkedMapOf("gn" to gnQ)),
            "place" to admin(place) + mapOf("source" to "dms-admin-units", "updated_at" to started.toString()),
            "alerts" to linkedMapOf(
                "source" to "DMC", "updated_at" to now,
                "items" to alerts.filter { active(it) && (district in it.strs("districts") || gn in it.strs("gn_pcodes")) }.map { a ->
                    linkedMapOf(
                        "alert_id" to a["alert_id"], "hazard_type" to a["hazard_type"], "severity" to a["severity"],
                        "title" to a["title"], "issued_at" to a["issued_at"], "expires_at" to a["expires_at"],
                        "distance_km" to a.d("lat")?.let { r2(km(pLat, pLon, it, a.d("lon")!!)) }, "source" to a["source"],
                    )
                },
            ),
        )
        place.o("flood_exposure")?.let { fe ->
            res["flood_exposure"] = fe + mapOf("model_run_at" to ago(30.0), "source" to "DMC inundation model",
                "updated_at" to ago(30.0), "stale" to false)
        }
        if (place["weather"] == true) res["weather"] = contextWeather(place, pLat, pLon)
        res["gauges"] = linkedMapOf("source" to "Irrigation Department", "updated_at" to now,
            "items" to near(gauges, pLat, pLon, 30.0).map { (g, d) -> gaugeItem(g, d) })
        res["shelters"] = linkedMapOf("source" to "DMC shelter registry", "updated_at" to now, "delisted_hazard_count" to 0,
            "items" to near(shelters, pLat, pLon, 25.0).map { (s, d) -> shelterItem(s, d) })
        res["freshness"] = linkedMapOf("last_core_sync_at" to now, "stale" to false)
        res["relay_numbers"] = relay.l("numbers").map { it.s("number") }
        res["verified_incidents"] = incidents.filter { it.s("gn_pcode").startsWith(district) }
        return Reply(200, res)
    }

    private fun admin(p: Obj) = linkedMapOf(
        "district" to p.o("district")!! + mapOf("level" to "district"),
        "ds" to p.o("ds")!! + mapOf("level" to "ds"),
        "gn" to p.o("gn")!! + mapOf("level" to "gn"),
    )

    private fun nearestPlace(lat: Double, lon: Double): Obj? =
        places.minByOrNull { km(lat, lon, it.d("lat")!!, it.d("lon")!!) }
            ?.takeIf { km(lat, lon, it.d("lat")!!, it.d("lon")!!) <= 50.0 }

    private fun near(items: List<Obj>, lat: Double, lon: Double, radiusKm: Double) =
        items.map { it to km(lat, lon, it.d("lat")!!, it.d("lon")!!) }.filter { it.second <= radiusKm }.sortedBy { it.second }

    private fun active(a: Obj) = a.s("expires_at").isEmpty() || Instant.parse(a.s("expires_at")).isAfter(Instant.now())

    private fun gaugeItem(g: Obj, d: Double): Map<String, Any?> {
        val level = g.d("level_m")!!
        val rise = g.d("rise_rate_m_per_hr") ?: 0.0
        val obs = Instant.parse(g.s("observed_at"))
        fun point(h: Int) = linkedMapOf("t" to obs.plusSeconds(h * 3600L).toString(), "level_m" to r2(level + rise * h))
        return linkedMapOf(
            "gauge_id" to g["gauge_id"], "station_name" to g["station_name"], "basin" to g["basin"],
            "level_m" to level, "alert_m" to g["alert_m"], "minor_m" to g["minor_m"], "major_m" to g["major_m"],
            "rise_rate_m_per_hr" to rise, "distance_km" to r2(d), "observed_at" to g["observed_at"],
            "projected_peak_m" to r2(level + rise * 6), "projected_trend" to g["trend"], "forecast_basis" to "rate-of-rise, 6 h",
            "series" to (-6..0).map { point(it) }, "forecast_series" to (1..6).map { point(it) },
        )
    }

    private fun shelterItem(s: Obj, d: Double): Map<String, Any?> {
        val route = r2(d * 1.3)
        return linkedMapOf<String, Any?>(
            "shelter_id" to s["shelter_id"], "name" to s["name"], "verification_status" to "DMC_CERTIFIED",
            "certification_stage" to "DMC_CERTIFIED", "structural_safety" to "PASSED", "contact_phone" to s["contact_phone"],
            "lat" to s["lat"], "lon" to s["lon"], "distance_km" to r2(d), "shelter_code" to s["shelter_code"],
            "shelter_type" to s["shelter_type"], "capacity" to s["capacity"], "current_occupancy" to s["current_occupancy"],
            "status" to s.s("open_status").uppercase(), "route_status" to "CLEAR", "gn_pcode" to s["gn_pcode"],
            "elevation_m_msl" to s["elevation_m_msl"], "hand_m" to s["hand_m"], "higher_ground" to s["higher_ground"],
            "toilets_total" to s["toilets_total"], "potable_water_liters" to s["potable_water_liters"],
            "facilities" to s["facilities"], "route_distance_km" to route,
            "route_duration_min" to (route / 4.5 * 60).roundToInt(), "route_safe" to true, "route_source" to "estimate",
        )
    }

    // ── Bootstrap, APK list, relay numbers, swarm directory ─────────────────

    private fun feeds(m: String, path: String): Reply {
        if (m != "GET") return if (path.startsWith("/api/")) noMethod else notFound
        return when {
            path == "/api/v1/mobile/bootstrap" -> Reply(200, linkedMapOf(
                "node_id" to node["node_id"],
                "generated_at" to now(),
                // Flat objects only: the app reads these arrays with non-nesting regexes.
                "advisories" to alerts.filter { active(it) }.map { a ->
                    linkedMapOf("id" to a["alert_id"], "title_en" to a["title"], "severity" to a["severity"],
                        "hazard_type" to a["hazard_type"], "issued_at" to a["issued_at"],
                        "affected_areas_en" to a.strs("districts").mapNotNull { d ->
                            places.firstOrNull { it.o("district")!!.s("pcode") == d }?.o("district")?.s("name_en")
                        }.joinToString(", ") + " District")
                },
                "gauges" to gauges.map { g ->
                    linkedMapOf("gauge_id" to g["gauge_id"], "station_name" to g["station_name"], "river" to g["basin"],
                        "current_level_m" to g["level_m"], "alert_level_m" to g["alert_m"], "major_flood_level_m" to g["major_m"],
                        "trend" to g["trend"], "last_updated" to g["observed_at"])
                },
                "shelters" to shelters.map { s ->
                    linkedMapOf("shelter_id" to s["shelter_id"], "name_en" to s["name"], "verification_status" to "DMC_CERTIFIED",
                        "certification_stage" to "DMC_CERTIFIED", "structural_safety" to "PASSED", "lat" to s["lat"], "lon" to s["lon"],
                        "capacity" to s["capacity"], "current_occupancy" to s["current_occupancy"], "open_status" to s["open_status"],
                        "contact_phone" to s["contact_phone"], "district" to s["district"], "gn_pcode" to s["gn_pcode"],
                        "shelter_code" to s["shelter_code"], "elevation_m_msl" to s["elevation_m_msl"], "hand_m" to s["hand_m"])
                },
                "verified_incidents" to incidents,
                "aid_requests" to submissions.filter { it["submission_type"] == "aid_request" }.map { sub ->
                    val p = sub.o("payload")!!
                    linkedMapOf("id" to p.s("id"), "aid_type" to p.s("aid_type").ifBlank { p.s("aidType") },
                        "verified_incident_id" to p.s("verified_incident_id").ifBlank { p.s("verifiedIncidentId") },
                        "need_code" to p.s("need_code").ifBlank { p.s("needCode") },
                        "beneficiary_count" to (p["beneficiary_count"] ?: p["beneficiaryCount"]), "urgency" to p["urgency"],
                        "latitude" to p["latitude"], "longitude" to p["longitude"],
                        "gn_division" to p.s("gn_division").ifBlank { p.s("gnDivision") },
                        "gn_pcode" to p.s("gn_pcode").ifBlank { p.s("gnPcode") }, "notes" to p["notes"],
                        "status" to sub["status"], "timestamp" to sub["client_timestamp"])
                },
                "gn_queue" to users.filter { it["citizen_status"] == "pending_gn" }.map { queueItem(it) },
            ))
            path == "/api/v1/mobile/apks" -> Reply(200, mapOf("apks" to apks.map { a ->
                val bytes = apkBytes(a)
                a + mapOf("size_bytes" to bytes.size, "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                    "download_url" to "/api/v1/mobile/apks/${a.s("filename")}")
            }))
            path.startsWith("/api/v1/mobile/apks/") -> apks.firstOrNull { it.s("filename") == path.substringAfterLast('/') }
                ?.let { Reply(200, apkBytes(it), "application/vnd.android.package-archive") } ?: notFound
            path == "/api/v1/emnet/relay-numbers" -> {
                val nums = relay.l("numbers").sortedWith(compareBy({ it.i("priority") }, { it.s("region") }, { it.s("number") }))
                val version = relay.i("version")
                // Exactly the canonical text RelayNumbersManager rebuilds and verifies.
                val canonical = nums.joinToString(",", "{\"numbers\":[", "],\"version\":$version,\"expires_at\":\"$relayExpiresAt\"}") {
                    "{\"number\":\"${it.s("number")}\",\"region\":\"${it.s("region")}\",\"priority\":${it.i("priority")}}"
                }
                val sig = Signature.getInstance("Ed25519").run { initSign(relayKeys.private); update(canonical.toByteArray()); sign() }
                Reply(200, linkedMapOf(
                    "numbers" to nums.map { linkedMapOf("number" to it["number"], "region" to it["region"], "priority" to it.i("priority")) },
                    "version" to version, "expires_at" to relayExpiresAt,
                    "dms_pubkey_hex" to relayPublicKeyHex, "signature_hex" to hex(sig),
                ))
            }
            // No signed directory here: the app treats this as "not verified" and bootstraps.
            path == "/api/v1/swarm/directory" || path == "/api/v1/swarm/nodes" -> err(404, "NO_SIGNED_DIRECTORY")
            else -> notFound
        }
    }

    private fun apkBytes(a: Obj) =
        "stand-in APK ${a.s("package_name")} ${a.s("version_name")} (${a.s("version_code")})\n".toByteArray()

    private fun queueItem(u: Obj) = linkedMapOf(
        "citizenId" to u["user_id"], "fullName" to u.s("full_name").ifBlank { u.s("display_name") },
        "nicNumberMasked" to mask(u.s("nic_number")), "residentialAddress" to u.s("permanent_address"),
        "gnDivisionCode" to u["home_gn_pcode"], "priorityCode" to "ROUTINE", "submittedAtIso" to u.s("submitted_at"),
        "status" to "PENDING",
    )

    // ── Mobile submissions and their attachments ────────────────────────────

    private fun submissions(m: String, path: String, body: String, u: Obj?): Reply {
        if (m != "POST") return noMethod
        val b = obj(body) ?: return err(400, "INVALID_JSON")
        Regex("^/api/v1/mobile/submissions/([^/]+)/attachments$").matchEntire(path)?.let {
            return attachment(URLDecoder.decode(it.groupValues[1], "UTF-8"), b)
        }
        if (path != "/api/v1/mobile/submissions") return notFound
        val type = b.s("submission_type").trim().lowercase()
        if (type.isEmpty()) return err(422, "SUBMISSION_TYPE_REQUIRED")
        @Suppress("UNCHECKED_CAST")
        val p = (b["payload"] as? Obj) ?: mutableMapOf()
        if (type == "auth_signin") return signIn(b, p)
        if (type in OFFICER_TYPES && (u == null || roles(u).none { it in MISSION_ROLES || it in GN_ROLES })) {
            return err(403, "FORBIDDEN_FIELD_ROLE", "$type needs a field role")
        }
        // A resent record (same type and id) gets its first submission id back.
        val key = p.s("id").ifBlank { p.s("report_id") }
        if (key.isNotEmpty()) submissions.firstOrNull {
            it["submission_type"] == type && (it.o("payload")?.let { o -> o.s("id").ifBlank { o.s("report_id") } } == key)
        }?.let { return Reply(200, linkedMapOf("submission_id" to it["submission_id"], "status" to "accepted", "duplicate" to true)) }
        when (type) {
            "aid_request" -> {
                val vid = p.s("verified_incident_id").ifBlank { p.s("verifiedIncidentId") }
                if (incidents.none { it.s("incident_id") == vid }) {
                    return err(422, "VERIFIED_INCIDENT_REQUIRED", "Relief requests are accepted only for a verified incident")
                }
            }
            "gn_decision" -> gnDecide(u!!, p).takeIf { it.code !in 200..299 }?.let { return it }
            "mission_checkin", "mission_complete" -> {
                val mission = missions.firstOrNull { it.s("mission_id") == p.s("mission_id") } ?: return err(404, "MISSION_NOT_FOUND")
                mission["status"] = if (type == "mission_complete" || p.s("status") == "completed") "COMPLETED" else "ON_SCENE"
            }
            "shelter_sync" -> {
                val s = shelters.firstOrNull { it.s("shelter_id") == p.s("shelter_id") } ?: return err(404, "SHELTER_NOT_FOUND")
                p["current_occupancy"]?.let { s["current_occupancy"] = it }
                p["capacity"]?.let { s["capacity"] = it }
                p["open_status"]?.let { s["open_status"] = it }
            }
        }
        val s = store(type, b.s("actor_id"), u, b["payload"], b["client_timestamp"])
        return Reply(201, linkedMapOf("submission_id" to s["submission_id"], "status" to "accepted", "received_at" to s["received_at"]))
    }

    private fun store(type: String, actor: String, u: Obj?, payload: Any?, clientTs: Any?): Obj {
        val s: Obj = linkedMapOf(
            "submission_id" to "sub-${++seq}", "submission_type" to type, "actor_id" to actor, "user_id" to u?.get("user_id"),
            "payload" to payload, "client_timestamp" to clientTs, "received_at" to now(), "status" to "RECEIVED",
        )
        submissions.add(s)
        return s
    }

    private fun signIn(b: Obj, p: Obj): Reply {
        val id = p.s("identity").trim()
        val u = users.firstOrNull { u -> listOf("user_id", "email", "phone_e164").any { u.s(it).equals(id, true) } }
            ?: return err(401, "UNKNOWN_IDENTITY")
        val s = store("auth_signin", b.s("actor_id"), u, linkedMapOf("identity" to id, "gn_pcode" to p["gn_pcode"]), b["client_timestamp"])
        return Reply(200, linkedMapOf(
            "submission_id" to s["submission_id"], "user_id" to u["user_id"], "role" to roles(u).first(), "roles" to u["roles"],
            "citizen_status" to u["citizen_status"], "access_token" to u["access_token"], "status" to "authenticated",
        ))
    }

    private fun attachment(segment: String, b: Obj): Reply {
        // The app may put "<node url> (<submission id>)" in the path; the id in brackets counts.
        fun ref(s: String) = Regex("\\(([^()]+)\\)\\s*$").find(s)?.groupValues?.get(1) ?: s.trim()
        val reportId = b.s("report_id")
        val sub = submissions.firstOrNull { it["submission_id"] == ref(segment) }
            ?: submissions.firstOrNull { it["submission_id"] == ref(b.s("submission_id")) }
            ?: submissions.lastOrNull { reportId.isNotEmpty() && it.o("payload")?.s("report_id") == reportId }
            ?: return err(404, "SUBMISSION_NOT_FOUND")
        val data = runCatching { Base64.getMimeDecoder().decode(b.s("data_base64")) }.getOrNull()
        if (data == null || data.isEmpty()) return err(422, "INVALID_ATTACHMENT_DATA")
        val seqIndex = b.i("seq_index")
        attachments.removeAll { it["submission_id"] == sub["submission_id"] && it["seq_index"] == seqIndex }
        val a: Obj = linkedMapOf(
            "attachment_id" to "att-${++seq}", "submission_id" to sub["submission_id"], "report_id" to reportId,
            "seq_index" to seqIndex, "total_count" to b.i("total_count"), "mime_type" to b["mime_type"],
            "file_name" to b["file_name"], "size_bytes" to data.size,
            "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(data)), "received_at" to now(),
        )
        attachments.add(a)
        return Reply(201, linkedMapOf("attachment_id" to a["attachment_id"], "submission_id" to sub["submission_id"], "status" to "stored"))
    }

    // ── Identity: /me, /me/citizen, onboarding, /auth/me, profile sync, postings ──

    private fun identity(m: String, path: String, body: String, u: Obj?): Reply {
        if (u == null) return err(401, "UNAUTHENTICATED")
        return when ("$m $path") {
            "GET /api/v1/me" -> Reply(200, linkedMapOf("user_id" to u["user_id"], "display_name" to u["display_name"],
                "email" to u["email"], "roles" to u["roles"]))
            "GET /api/v1/me/citizen" -> Reply(200, citizenView(u))
            "POST /api/v1/me/citizen", "POST /api/v1/me/citizen/onboarding" -> onboard(u, obj(body) ?: return err(400, "INVALID_JSON"))
            "GET /api/v1/auth/me" -> Reply(200, linkedMapOf("user_id" to u["user_id"], "roles" to u["roles"],
                "citizen_status" to u["citizen_status"], "home_gn_pcode" to u["home_gn_pcode"], "authz_source" to "dms_broker"))
            "GET /api/v1/citizen/profile-sync" -> Reply(200, mapOf("profile" to linkedMapOf(
                "user_id" to u["user_id"],
                "preferences" to (u.o("preferences") ?: mapOf("preferred_lang" to "en")),
                "pinned_places" to u.l("pinned_places"),
                "submission_history" to submissions.filter {
                    it["user_id"] == u["user_id"] && it["submission_type"] in setOf("incident_report", "aid_request")
                }.map { s ->
                    val p = s.o("payload") ?: mutableMapOf()
                    linkedMapOf(
                        "submission_id" to s["submission_id"], "submission_type" to s["submission_type"],
                        "category_code" to p.s("category_code").ifBlank { p.s("category") },
                        "situation_code" to p.s("incident_type").ifBlank { p.s("need_code").ifBlank { p.s("needCode") } },
                        "status" to s["status"], "verification_status" to if (s["submission_type"] == "incident_report") "PENDING" else "",
                        "gn_pcode" to p.s("gn_pcode").ifBlank { p.s("gnPcode") },
                        "summary" to p.s("description").ifBlank { p.s("note").ifBlank { p.s("notes") } },
                        "created_at" to s["received_at"],
                        "verified_incident_id" to p.s("verified_incident_id").ifBlank { p.s("verifiedIncidentId") },
                    )
                },
            )))
            "PUT /api/v1/citizen/profile-sync" -> {
                val b = obj(body) ?: return err(400, "INVALID_JSON")
                b.o("preferences")?.let { u["preferences"] = it }
                if (b.containsKey("pinned_places")) u["pinned_places"] = b.l("pinned_places")
                profileSyncs.add(linkedMapOf("user_id" to u["user_id"], "received_at" to now(), "body" to b))
                Reply(200, linkedMapOf("status" to "ok", "updated_at" to now()))
            }
            "GET /api/v1/identity/me/postings" -> Reply(200, mapOf("postings" to u.l("postings")))
            "POST /api/v1/identity/activate-token" -> {
                val b = obj(body) ?: return err(400, "INVALID_JSON")
                val t = officerTokens.firstOrNull { it.s("token_code").equals(b.s("token_code").trim(), true) }
                    ?: return err(404, "TOKEN_NOT_FOUND")
                if (t["used_by"] != null) return err(409, "TOKEN_ALREADY_USED")
                t["used_by"] = u["user_id"]
                val posting = t.o("posting")!!
                u["postings"] = u.l("postings") + posting
                Reply(200, posting)
            }
            else -> if (path in setOf("/api/v1/me", "/api/v1/me/citizen", "/api/v1/auth/me", "/api/v1/citizen/profile-sync")) noMethod else notFound
        }
    }

    private fun citizenView(u: Obj) = linkedMapOf(
        "user_id" to u["user_id"], "status" to u["citizen_status"], "phone_e164" to u.s("phone_e164"),
        "phone_verified" to u.s("phone_e164").isNotEmpty(), "home_gn_pcode" to u.s("home_gn_pcode"),
        "nic_number_masked" to mask(u.s("nic_number")), "score" to 60, "confidence_weight" to 0.6,
        "professional_profiles" to emptyList<Any>(),
    )

    private fun onboard(u: Obj, b: Obj): Reply {
        if (u["citizen_status"] == "verified") return err(409, "ALREADY_VERIFIED")
        val missing = listOf("nic_number", "phone_e164", "home_gn_pcode").filter { b.s(it).isBlank() }
        if (missing.isNotEmpty()) return err(422, "MISSING_FIELDS", missing.joinToString(","))
        // The onboarding form (not the phone-verification call) must carry the PDPA consent.
        if (b["action"] == null && b["pdpa_consent"] != true) return err(422, "PDPA_CONSENT_REQUIRED")
        listOf("full_name", "permanent_address", "nic_number", "phone_e164", "home_gn_pcode", "dob", "gender",
            "gn_division_name", "district", "divisional_secretariat").forEach { k -> b[k]?.let { u[k] = it } }
        u["citizen_status"] = "pending_gn"
        u["submitted_at"] = now()
        return Reply(201, citizenView(u))
    }

    // ── Field workspace: missions, GN queue, GN decision ────────────────────

    private fun field(m: String, path: String, q: Map<String, String>, body: String, u: Obj?): Reply {
        if (u == null) return err(401, "UNAUTHENTICATED")
        val national = roles(u).any { it in NATIONAL_ROLES }
        return when ("$m $path") {
            "GET /api/v1/mobile/field/missions" -> {
                if (roles(u).none { it in MISSION_ROLES }) return err(403, "FORBIDDEN_FIELD_ROLE")
                Reply(200, mapOf("missions" to missions.filter { national || u["user_id"] in it.strs("assigned_to") }.map {
                    linkedMapOf("mission_id" to it["mission_id"], "code" to it["code"], "title" to it["title"],
                        "target_place" to it["target_place"], "target_gn_pcode" to it["target_gn_pcode"], "status" to it["status"])
                }))
            }
            "GET /api/v1/mobile/field/gn-queue" -> {
                if (roles(u).none { it in GN_ROLES }) return err(403, "FORBIDDEN_GN_ROLE")
                val gn = q["gn_pcode"].orEmpty().ifBlank { u.s("home_gn_pcode") }
                if (!national && !gn.equals(u.s("home_gn_pcode"), true)) return err(403, "FORBIDDEN_CROSS_GN")
                Reply(200, mapOf("items" to users.filter {
                    it["citizen_status"] == "pending_gn" && (gn.isBlank() || it.s("home_gn_pcode").equals(gn, true))
                }.map { queueItem(it) }))
            }
            "POST /api/v1/citizen/verify/gn-decision" -> gnDecide(u, obj(body) ?: return err(400, "INVALID_JSON"))
            else -> notFound
        }
    }

    private fun gnDecide(officer: Obj, b: Map<String, Any?>): Reply {
        if (roles(officer).none { it in GN_ROLES }) return err(403, "FORBIDDEN_GN_ROLE")
        val decision = b.s("decision").trim().uppercase()
        if (decision !in setOf("APPROVED", "REJECTED", "QUERIED")) return err(422, "INVALID_DECISION")
        val c = users.firstOrNull { it.s("user_id") == b.s("citizen_id").trim() } ?: return err(404, "CITIZEN_NOT_FOUND")
        if (c === officer) return err(403, "SELF_APPROVAL_FORBIDDEN")
        if (roles(officer).none { it in NATIONAL_ROLES } && !c.s("home_gn_pcode").equals(officer.s("home_gn_pcode"), true)) {
            return err(403, "FORBIDDEN_CROSS_GN")
        }
        if (c["citizen_status"] != "pending_gn") return err(409, "NOT_PENDING_GN", "Citizen status is ${c["citizen_status"]}")
        c["citizen_status"] = when (decision) { "APPROVED" -> "verified"; "REJECTED" -> "rejected"; else -> "pending_gn" }
        gnDecisions.add(linkedMapOf(
            "citizen_id" to c["user_id"], "decision" to decision, "notes" to b["notes"],
            "voters_register_page" to b["voters_register_page"], "officer_id" to officer["user_id"],
            "status" to c["citizen_status"], "decided_at" to now(),
        ))
        return Reply(200, linkedMapOf("citizen_id" to c["user_id"], "decision" to decision, "status" to c["citizen_status"]))
    }

    // ── MissionExecutionManager's missions API ──────────────────────────────

    private fun missionsApi(m: String, path: String, body: String, h: Headers): Reply {
        val mm = Regex("^/api/v1/missions/([^/]+)/(checkins|handovers|sms-order|sms-ingest)$").matchEntire(path) ?: return notFound
        if (m != "POST") return noMethod
        val id = URLDecoder.decode(mm.groupValues[1], "UTF-8")
        val kind = mm.groupValues[2]
        val mission = missions.firstOrNull { it.s("mission_id") == id } ?: return err(404, "MISSION_NOT_FOUND")
        val userId = h.getFirst("X-SLDMS-User-Id").orEmpty()
        if (userId.isBlank()) return err(401, "USER_ID_REQUIRED")
        val b = obj(body) ?: return err(400, "INVALID_JSON")
        if (kind == "sms-order" && !Regex("^MS-\\d{2}$").matches(b.s("code"))) return err(422, "INVALID_ORDER_CODE")
        val prefix = mapOf("checkins" to "chk", "handovers" to "hnd", "sms-order" to "ord", "sms-ingest" to "ing")[kind]
        val rec: Obj = linkedMapOf(
            "record_id" to "$prefix-${++seq}", "kind" to kind, "mission_id" to mission["mission_id"], "user_id" to userId,
            "tabletop_role" to h.getFirst("X-SLDMS-Tabletop-Role"), "body" to b, "received_at" to now(),
        )
        missionRecords.add(rec)
        return Reply(201, linkedMapOf("id" to rec["record_id"], "mission_id" to mission["mission_id"], "status" to "recorded"))
    }

    // ── Sign-in broker (a plain stand-in for the sign-in service) ───────────

    private fun broker(m: String, path: String, q: Map<String, String>, body: String): Reply = when ("$m $path") {
        "GET /api/v1/auth/google/start" -> {
            val links = users.joinToString("\n") { u ->
                val href = "/api/v1/auth/google/pick?user=${enc(u.s("user_id"))}&redirect_uri=${enc(q["redirect_uri"].orEmpty())}&state=${enc(q["state"].orEmpty())}"
                "<li><a href=\"${html(href)}\">${html(u.s("display_name"))}</a> &lt;${html(u.s("email"))}&gt; (${html(roles(u).joinToString(", "))})</li>"
            }
            Reply(200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>" +
                "<h1>Choose an account</h1><ul>\n$links\n</ul></body></html>", "text/html; charset=utf-8")
        }
        "GET /api/v1/auth/google/pick" -> {
            val u = users.firstOrNull { it.s("user_id") == q["user"] }
            if (u == null) notFound else {
                // With no redirect_uri the app's own custom-scheme return link is used.
                val base = q["redirect_uri"].orEmpty().ifBlank { APP_RETURN }
                val loc = base + (if ('?' in base) "&" else "?") + "id_token=${enc(u.s("id_token"))}&state=${enc(q["state"].orEmpty())}"
                Reply(302, null, "text/plain", mapOf("Location" to loc))
            }
        }
        "POST /api/v1/auth/google/verify" -> {
            val b = obj(body)
            val u = b?.s("id_token")?.takeIf { it.isNotBlank() }?.let { t -> users.firstOrNull { it.s("id_token") == t } }
            if (u == null) err(401, "invalid_token", "Unknown or expired sign-in token") else Reply(200, linkedMapOf(
                "access_token" to u["access_token"], "token_type" to "Bearer", "expires_in" to 3600,
                "user_id" to u["user_id"], "email" to u["email"], "display_name" to u["display_name"], "roles" to u["roles"],
                "citizen_status" to u["citizen_status"], "home_gn_pcode" to u["home_gn_pcode"],
            ))
        }
        else -> notFound
    }

    // ── Weather (Open-Meteo's /v1/forecast shape), computed from the point ──

    private fun weather(path: String, q: Map<String, String>): Reply {
        // Open-Meteo returns real model data for only the variables named in its hourly, daily and
        // current parameters, with times in GMT unless a timezone is given. This stub reads only
        // latitude and longitude. It always returns the same fixed set of variables for seven days
        // in Asia/Colombo time, computed by wx and dayWx from the point and the date. It also
        // sends none of the units objects that the real API includes with each section.
        if (path != "/v1/forecast") return notFound
        val lat = q["latitude"]?.toDoubleOrNull()
        val lon = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null) return Reply(400, mapOf("error" to true, "reason" to "latitude and longitude are required"))
        val today = LocalDate.now(ZONE)
        val hours = (0 until 7 * 24).map { today.atStartOfDay().plusHours(it.toLong()) }
        val hw = hours.map { wx(lat, lon, it) }
        val days = (0 until 7).map { today.plusDays(it.toLong()) }
        val dw = days.map { dayWx(lat, lon, it) }
        val cur = wx(lat, lon, LocalDateTime.now(ZONE).truncatedTo(ChronoUnit.HOURS))
        fun hs(k: String) = hw.map { it[k] }
        fun ds(k: String) = dw.map { it[k] }
        // Elevation is always 8.0 and generationtime_ms is always 0.2 here. Open-Meteo reports the
        // terrain height near the point and its actual processing time.
        return Reply(200, linkedMapOf(
            "latitude" to r2(lat), "longitude" to r2(lon), "generationtime_ms" to 0.2, "utc_offset_seconds" to 19800,
            "timezone" to "Asia/Colombo", "timezone_abbreviation" to "GMT+5:30", "elevation" to 8.0,
            "current" to linkedMapOf(
                "time" to LocalDateTime.now(ZONE).truncatedTo(ChronoUnit.HOURS).toString(), "interval" to 900,
                "temperature_2m" to cur["temp"], "relative_humidity_2m" to cur["hum"], "apparent_temperature" to cur["app"],
                "is_day" to cur["day"]!!.toInt(), "precipitation" to cur["precip"], "weather_code" to cur["code"]!!.toInt(),
                "cloud_cover" to cur["cloud"], "surface_pressure" to cur["pres"], "wind_speed_10m" to cur["wind"],
                "wind_direction_10m" to cur["dir"], "wind_gusts_10m" to cur["gust"], "uv_index" to cur["uv"],
                "shortwave_radiation" to cur["rad"], "visibility" to cur["vis"],
            ),
            "hourly" to linkedMapOf(
                "time" to hours.map { it.toString() }, "temperature_2m" to hs("temp"),
                "precipitation_probability" to hs("prob"), "precipitation" to hs("precip"),
                "weather_code" to hw.map { it["code"]!!.toInt() }, "cloud_cover" to hs("cloud"),
                "wind_speed_10m" to hs("wind"), "wind_direction_10m" to hs("dir"), "uv_index" to hs("uv"),
            ),
            "daily" to linkedMapOf(
                "time" to days.map { it.toString() }, "weather_code" to dw.map { it["code"]!!.toInt() },
                "temperature_2m_max" to ds("max"), "temperature_2m_min" to ds("min"),
                "sunrise" to days.map { sun(lat, lon, it, true) }, "sunset" to days.map { sun(lat, lon, it, false) },
                "uv_index_max" to ds("uv"), "precipitation_sum" to ds("precip"), "precipitation_probability_max" to ds("prob"),
                "wind_speed_10m_max" to ds("wind"), "wind_gusts_10m_max" to ds("gust"), "wind_direction_10m_dominant" to ds("dir"),
            ),
        ))
    }

    /** The node's own weather section for a place (same model as the forecast above). */
    private fun contextWeather(place: Obj, qLat: Double, qLon: Double): Map<String, Any?> {
        val lat = place.d("lat")!!
        val lon = place.d("lon")!!
        val now = LocalDateTime.now(ZONE).truncatedTo(ChronoUnit.HOURS)
        val today = now.toLocalDate()
        val c = wx(lat, lon, now)
        return linkedMapOf(
            "point_id" to "wx-${place.o("gn")!!.s("pcode")}", "distance_km" to r2(km(qLat, qLon, lat, lon)),
            "source" to "DMC weather grid", "updated_at" to now(),
            "current" to linkedMapOf(
                "temperature_c" to c["temp"], "precipitation_mm" to c["precip"], "wind_kph" to c["wind"],
                "wind_gust_kph" to c["gust"], "humidity_pct" to c["hum"], "weather_code" to c["code"]!!.toInt(),
                "apparent_temperature_c" to c["app"], "cloud_cover_pct" to c["cloud"], "pressure_hpa" to c["pres"],
                "wind_direction_deg" to c["dir"], "uv_index" to c["uv"], "solar_radiation_wm2" to c["rad"],
                "visibility_km" to r2(c["vis"]!! / 1000), "is_day" to (c["day"] == 1.0),
                "sunrise" to sun(lat, lon, today, true), "sunset" to sun(lat, lon, today, false),
            ),
            "hourly" to (0 until 24).map { now.plusHours(it.toLong()) }.map { t ->
                val w = wx(lat, lon, t)
                linkedMapOf("t" to t.toString(), "temperature_c" to w["temp"], "precipitation_mm" to w["precip"],
                    "wind_kph" to w["wind"], "precipitation_probability_pct" to w["prob"], "cloud_cover_pct" to w["cloud"],
                    "wind_direction_deg" to w["dir"], "uv_index" to w["uv"], "weather_code" to w["code"]!!.toInt())
            },
            "daily" to (0 until 7).map { today.plusDays(it.toLong()) }.map { d ->
                val w = dayWx(lat, lon, d)
                linkedMapOf("date" to d.toString(), "weather_code" to w["code"]!!.toInt(), "temp_max_c" to w["max"],
                    "temp_min_c" to w["min"], "precipitation_sum_mm" to w["precip"],
                    "precipitation_probability_max_pct" to w["prob"], "cloud_cover_mean_pct" to w["cloud"],
                    "uv_index_max" to w["uv"], "wind_max_kph" to w["wind"], "wind_gust_max_kph" to w["gust"],
                    "wind_direction_deg" to w["dir"], "sunrise" to sun(lat, lon, d, true), "sunset" to sun(lat, lon, d, false))
            },
        )
    }

    /** A repeatable pseudo-random number in [0,1) for a point and a salt. */
    private fun h(lat: Double, lon: Double, salt: Long): Double {
        val x = sin(lat * 12.9898 + lon * 78.233 + (salt % 100000) * 0.7311) * 43758.5453
        return x - floor(x)
    }

    /** Tropical weather for one hour at a point: warm, humid, afternoon showers on wetter days. */
    private fun wx(lat: Double, lon: Double, t: LocalDateTime): Map<String, Double> {
        val hour = t.hour
        val dayKey = t.toLocalDate().toEpochDay()
        val wet = h(lat, lon, dayKey)
        val base = 26.5 + 2.5 * h(lat, lon, 1) - max(0.0, lon - 80.4) * 6.0
        val temp = base + 3.2 * sin(2 * PI * (hour - 9) / 24.0) + (wet - 0.5)
        val afternoon = hour in 13..20
        val prob = (if (afternoon) 35 + 60 * wet else 10 + 35 * wet).roundToInt().coerceIn(0, 100).toDouble()
        val precip = if (prob > 60) r1((prob - 60) / 8.0) else 0.0
        val cloud = min(100.0, (25 + prob * 0.7).roundToInt().toDouble())
        val day = if (hour in 6..17) 1.0 else 0.0
        val uv = if (day == 1.0) r1(max(0.0, 11 * sin(PI * (hour - 6) / 12.0) * (1 - cloud / 180))) else 0.0
        val wind = r1(9 + 9 * h(lat, lon, dayKey + 7) + 4 * sin(2 * PI * (hour - 14) / 24.0))
        val code = when {
            prob >= 88 && afternoon -> 95.0
            precip >= 2.5 -> 63.0
            precip > 0 -> 80.0
            cloud >= 75 -> 3.0
            cloud >= 45 -> 2.0
            cloud >= 20 -> 1.0
            else -> 0.0
        }
        val hum = (78 - 12 * sin(2 * PI * (hour - 9) / 24.0) + prob / 10).roundToInt().coerceIn(40, 100).toDouble()
        return mapOf(
            "temp" to r1(temp), "app" to r1(temp + (hum - 60) / 8), "hum" to hum, "prob" to prob, "precip" to precip,
            "cloud" to cloud, "wind" to wind, "gust" to r1(wind * 1.6), "dir" to ((225 + 50 * h(lat, lon, dayKey + 3)).roundToInt() % 360).toDouble(),
            "uv" to uv, "rad" to (uv * 85).roundToInt().toDouble(), "pres" to r1(1008 + 3 * h(lat, lon, dayKey + 5)),
            "vis" to (24000 - precip * 3000).roundToInt().toDouble(), "day" to day, "code" to code,
        )
    }

    private fun dayWx(lat: Double, lon: Double, d: LocalDate): Map<String, Double> {
        val hs = (0 until 24).map { wx(lat, lon, d.atStartOfDay().plusHours(it.toLong())) }
        fun mx(k: String) = hs.maxOf { it[k]!! }
        val precip = r1(hs.sumOf { it["precip"]!! })
        val cloud = hs.map { it["cloud"]!! }.average().roundToInt().toDouble()
        val code = when {
            hs.any { it["code"] == 95.0 } -> 95.0
            precip >= 10 -> 63.0
            precip > 0 -> 80.0
            cloud >= 75 -> 3.0
            cloud >= 45 -> 2.0
            else -> 1.0
        }
        return mapOf("max" to mx("temp"), "min" to hs.minOf { it["temp"]!! }, "precip" to precip, "prob" to mx("prob"),
            "cloud" to cloud, "uv" to mx("uv"), "wind" to mx("wind"), "gust" to mx("gust"), "dir" to hs[12]["dir"]!!, "code" to code)
    }

    private fun sun(lat: Double, lon: Double, d: LocalDate, rise: Boolean): String {
        // Sunrise and sunset are not the astronomical times Open-Meteo computes for the point and
        // date. They are a fixed 06:02 or 18:12 plus 0 to 13 minutes, taken from h scaled by 14
        // and truncated. For example, if h gives 0.5, sunrise is 06:09.
        val min = (if (rise) 6 * 60 + 2 else 18 * 60 + 12) + (h(lat, lon, d.dayOfYear.toLong() + 11) * 14).toInt()
        return d.atStartOfDay().plusMinutes(min.toLong()).toString()
    }

    // ── Map tiles (a plain renderer) ────────────────────────────────────────

    private fun tile(path: String): Reply {
        val mm = Regex("^/(\\d{1,2})/(\\d+)/(\\d+)\\.png$").matchEntire(path) ?: return notFound
        val (z, x, y) = mm.groupValues.drop(1).map { it.toLong() }
        if (z > 19 || x >= (1L shl z.toInt()) || y >= (1L shl z.toInt())) return notFound
        // Every tile that passes the range check gets the same 256 by 256 PNG filled with a single
        // colour. The OpenStreetMap tile server instead returns the rendered map for that zoom,
        // column and row.
        return Reply(200, tilePng, "image/png")
    }

    // ── Small helpers ────────────────────────────────────────────────────────

    private fun bearer(h: Headers): Obj? {
        val tok = h.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        return if (tok.isEmpty()) null else users.firstOrNull { it.s("access_token") == tok }
    }

    private fun roles(u: Obj) = u.strs("roles")

    private fun mask(nic: String) = if (nic.length >= 4) "*".repeat(nic.length - 4) + nic.takeLast(4) else nic

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun ago(min: Double) = started.minusSeconds((min * 60).toLong()).toString()

    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun r1(x: Double) = Math.round(x * 10) / 10.0
    private fun r2(x: Double) = Math.round(x * 100) / 100.0

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Suppress("UNCHECKED_CAST")
    private fun obj(body: String): Obj? = runCatching { plain(JSONObject(body)) as Obj }.getOrNull()

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWithTo(LinkedHashMap<String, Any?>()) { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).mapTo(ArrayList()) { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun Map<String, Any?>.s(k: String) = this[k]?.toString() ?: ""
    private fun Map<String, Any?>.d(k: String) = (this[k] as? Number)?.toDouble()
    private fun Map<String, Any?>.i(k: String) = (this[k] as? Number)?.toInt() ?: 0
    private fun Map<String, Any?>.strs(k: String) = (this[k] as? List<*>)?.map { it.toString() }.orEmpty()
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.o(k: String) = this[k] as? Obj
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.l(k: String) = (this[k] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { it as Obj }.orEmpty()

    /** JSON text with plain decimals only (the app's regex readers take no exponents or escaped slashes). */
    private fun js(v: Any?): String = when (v) {
        null -> "null"
        is String -> quote(v)
        is Boolean -> v.toString()
        is Double -> if (v.isNaN() || v.isInfinite()) "null" else BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
        is Float -> js(v.toDouble())
        is Number -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + js(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { js(it) }
        else -> quote(v.toString())
    }

    private fun quote(s: String) = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
