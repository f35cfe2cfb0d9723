/*
 * Drives MainActivity under Robolectric against the stub servers and checks the JSON state the
 * native bridge hands the page. It covers live and offline place context, tabs and stored
 * settings, place search and pins, weather, a forced refresh, the swarm bootstrap and the
 * codebook, plus direct tests of the parser, banner and offline rules beneath them. Each test
 * first resets the node and the app's singletons, then launches through DeviceHost and polls
 * getInitialStateJson with awaitState until a predicate holds, because the state is filled by
 * background fetches. Node behaviour such as going offline is switched with Node.control.
 */
package lk.gov.dmc.sldms.mobile

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import lk.gov.dmc.sldms.mobile.core.SwarmClient
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.FloodExposure
import lk.gov.dmc.sldms.mobile.data.FreshnessMetadata
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.OfflinePlaceResolver
import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.ResolvedPlace
import lk.gov.dmc.sldms.mobile.data.ShelterRepository
import lk.gov.dmc.sldms.mobile.stubs.DeviceHost
import lk.gov.dmc.sldms.mobile.stubs.StubServers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

/** Context, places, weather, settings and the codebook, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ContextJobsTest {
    /**
     * Alert id that the seeded Kotahena context lists first; several tests compare the state's
     * alerts, or a pin's alerts, with it.
     */
    private val kotahenaAlert = "DMC-FLD-2026-0412"

    @Before
    fun freshNode() {
        // Called in every test's setup, so no test depends on another having started the servers
        // first.
        StubServers.ensureStarted()
        // Resetting gives the node back its seeded data; the pin and forced-refresh tests rely on
        // a reset also producing later timestamps for the same seed.
        Node.control("reset")
        // What earlier tests left in the app's singletons.
        AuthManager.logout(DeviceHost.context)
        PublicContextManager.resetMock()
        SwarmClient.defaultInstance.clearCache()
        AidManager.resetForTests()
    }

    /**
     * Every controller that launchLive starts, and the one the bootstrap test starts, is recorded
     * here so closeActivities can end whatever a test left running.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun closeActivities() {
        // Some tests destroy a controller themselves to simulate a restart, so filtering on
        // isDestroyed keeps those from being driven through pause, stop and destroy a second time.
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    /**
     * Parses a fresh snapshot on each call, so every poll in awaitState sees the latest pushed
     * state.
     */
    private fun state(bridge: SpatialGlassWebShell.NativeBridge) = JSONObject(bridge.getInitialStateJson())

    /** Settles until the pushed state satisfies [done]; returns that state. */
    private fun awaitState(bridge: SpatialGlassWebShell.NativeBridge, what: String, done: (JSONObject) -> Boolean): JSONObject {
        // last is reassigned on every poll so a timeout message shows the newest state seen, not
        // the state at the start.
        var last = state(bridge)
        // The predicate both refreshes last and tests it, so the value returned after a 20 s
        // settle is exactly the state that passed.
        assertTrue("state never showed $what: " + brief(last), DeviceHost.settle(20_000) { last = state(bridge); done(last) })
        return last
    }

    /**
     * Short summary for failure messages: each listed section is cut to 300 characters, followed
     * by the app fields the tests wait on most.
     */
    private fun brief(s: JSONObject) = listOf("place", "alerts", "pinnedPlaces", "aid").joinToString(" ") { k ->
        "$k=" + s.opt(k).toString().take(300)
    } + " app=" + s.app().let { a -> listOf("online", "offlineRelativeTime", "activeTab", "lang", "themeMode", "bannerMessage").map { a.opt(it) } }

    private fun JSONObject.place() = getJSONObject("place")
    private fun JSONObject.app() = getJSONObject("app")
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * Reads one string field from each object; the key defaults to id, and the place search and
     * codebook tests pass pcode or code instead.
     */
    private fun JSONArray.ids(key: String = "id") = objects().map { it.getString(key) }

    /**
     * Defaults to DeviceHost's Kotahena coordinates, where the seeded context carries the flood
     * alert; other tests pass Hikkaduwa or Kandy coordinates.
     */
    private fun launchLive(lat: Double = DeviceHost.KOTAHENA_LAT, lon: Double = DeviceHost.KOTAHENA_LON): Pair<ActivityController<MainActivity>, SpatialGlassWebShell.NativeBridge> {
        val controller = DeviceHost.launch(lat, lon).also { launched += it }
        val bridge = DeviceHost.bridge(controller.get())
        return controller to bridge
    }

    // ── Live context ────────────────────────────────────────────────────────────

    @Test
    fun liveContextFillsTheStateRaisesTheBannerAndNotifiesOnce() {
        val (controller, bridge) = launchLive()
        // Place, alerts and banner are awaited together so the assertions below run on one state
        // that already holds the fetched context and the banner built from it.
        val s = awaitState(bridge, "the Kotahena context with its alert banner") {
            it.place().getString("gnPcode") == "LK1103045" && it.getJSONArray("alerts").length() > 0 &&
                it.app().optString("bannerMessage").contains("Kotahena East")
        }
        assertEquals(kotahenaAlert, s.getJSONArray("alerts").ids().first())
        assertEquals("DMC weather grid", s.getJSONObject("weather").getString("source"))
        assertTrue(s.getJSONArray("gauges").ids().contains("RG-KEL-NAGALAGAM"))
        assertTrue(s.getJSONArray("shelters").ids().contains("SH-COL-0142"))
        // The shadow NotificationManager records every notification posted, so its list shows how
        // many the alert raised.
        val nm = shadowOf(DeviceHost.context.getSystemService(NotificationManager::class.java)!!)
        assertEquals(1, nm.allNotifications.size)
        // Kept to compare identity after the restart below, not merely the count.
        val first = nm.allNotifications.single()
        // An update offer found afterwards leaves the hazard banner in place.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        bridge.checkAppUpdate(true)
        assertTrue(DeviceHost.settle { ShadowAlertDialog.getLatestAlertDialog() !== dialog })
        // Switching tab forces a new push, so the banner is read from a state produced after the
        // update dialog appeared.
        bridge.selectTab("weather")
        val after = awaitState(bridge, "the next push") { it.app().getString("activeTab") == "weather" }
        assertTrue(after.app().getString("bannerMessage").contains("Kotahena East"))

        // The same alert after a restart of the activity: no second notification.
        controller.pause().stop().destroy()
        val (_, bridge2) = launchLive()
        awaitState(bridge2, "the banner again") { it.app().optString("bannerMessage").contains("Kotahena East") }
        // assertSame on the single notification: the restarted activity must not have posted a
        // replacement for the same alert.
        assertSame(first, nm.allNotifications.single())
    }

    // ── Offline ─────────────────────────────────────────────────────────────────

    @Test
    fun offlineFixResolvesToTheBundledGnAndReusesAContextFetchedNearby() {
        // Mahanuwara (LK2130120, Kandy) is a bundled GN far from anything fetched before.
        Node.control("offline?on=1")
        // With the node offline the GN can only come from data bundled on the device, so a Kandy
        // fix far from anything fetched shows on-device resolution.
        val (controller, bridge) = launchLive(7.2977, 80.6376)
        val off = awaitState(bridge, "the offline GN") { !it.app().getBoolean("online") && it.place().getString("gnPcode") == "LK2130120" }
        assertEquals("Mahanuwara", off.place().getString("gnDivision"))
        // This label marks an area resolved on the device; a context carried over from an earlier
        // fetch reads "Updated just now" instead, as checked further down.
        assertEquals("Offline · Area resolved on device", off.app().getString("offlineRelativeTime"))
        controller.pause().stop().destroy()

        // Kotahena fetched live, then the node goes away and the phone moves 300 m.
        Node.control("reset")
        val (_, bridge2) = launchLive()
        awaitState(bridge2, "the live context") { it.app().getBoolean("online") && it.getJSONArray("alerts").length() > 0 }
        Node.control("offline?on=1")
        // A short move from the launch point with the node offline, near enough for the Kotahena
        // context already fetched to be reused rather than replaced.
        DeviceHost.moveTo(6.9521, 79.8639)
        val reused = awaitState(bridge2, "the cached context offline") { !it.app().getBoolean("online") }
        assertEquals("LK1103045", reused.place().getString("gnPcode"))
        assertEquals(kotahenaAlert, reused.getJSONArray("alerts").ids().first())
        // The reused context keeps Kotahena's GN and alert, and its label is the carried-over one,
        // not the on-device one.
        assertEquals("Updated just now", reused.app().getString("offlineRelativeTime"))
    }

    @Test
    fun offlineBoxesResolveEachDistrictsOwnCentreToThatDistrict() {
        // Matale, Badulla, Moneragala and Kegalle lie in boxes that overlap earlier-listed ones.
        OfflinePlaceResolver.clearLearnedCache()
        // Resolves each built-in box's own centre and keeps the boxes whose returned district
        // differs from their own; the result must be empty.
        val wrong = OfflinePlaceResolver.builtInPolygons.filter { box ->
            OfflinePlaceResolver.resolveOfflinePlace(box.centerLat, box.centerLon)?.district != box.districtEn
        }
        // Comparing with an empty list makes a failure name the districts that resolved wrong.
        assertEquals(emptyList<String>(), wrong.map { it.districtEn })
    }

    // ── Tabs and settings ───────────────────────────────────────────────────────

    @Test
    fun tabsThemeLanguageAndBannerDismissal() {
        val (controller, bridge) = launchLive()
        // Each tab a guest may open is selected in turn and awaited before the next, so a late
        // push can't satisfy a later wait.
        for (tab in listOf("weather", "shelters", "report", "aid", "account", "home")) {
            bridge.selectTab(tab)
            awaitState(bridge, "tab $tab") { it.app().getString("activeTab") == tab }
        }
        // A guest asking for field ends on account; the officer sign-in at the end shows the same
        // request succeeding.
        bridge.selectTab("field")
        awaitState(bridge, "account in place of field for a guest") { it.app().getString("activeTab") == "account" }
        bridge.setThemeMode("DARK")
        // themeMode is the stored choice and effectiveTheme the one applied; both must agree on
        // dark.
        awaitState(bridge, "the dark theme") { it.app().getString("themeMode") == "DARK" && it.app().getString("effectiveTheme") == "dark" }
        // The first category title is read in English before the switch and in the applied
        // language after it; they must differ, so the codebook follows the language.
        val enTitle = JSONObject(bridge.getCodebookJson("en")).getJSONArray("categories").getJSONObject(0).getString("title")
        bridge.setLanguage("si")
        val si = awaitState(bridge, "Sinhala") { it.app().getString("lang") == "si" }
        val siTitle = JSONObject(bridge.getCodebookJson(si.app().getString("lang"))).getJSONArray("categories").getJSONObject(0).getString("title")
        assertNotEquals(enTitle, siTitle)

        // The banner text itself is passed back to dismissBanner, as the page would do, after
        // which bannerMessage becomes null.
        val banner = awaitState(bridge, "the hazard banner") { it.app().optString("bannerMessage").contains("Kotahena East") }
            .app().getString("bannerMessage")
        bridge.dismissBanner(banner)
        awaitState(bridge, "the banner gone") { it.app().isNull("bannerMessage") }

        // Theme and language come back from storage after a restart.
        controller.pause().stop().destroy()
        val (controller2, bridge2) = launchLive()
        val again = awaitState(bridge2, "the stored settings") { it.app().getString("themeMode") == "DARK" && it.app().getString("lang") == "si" }
        assertEquals("dark", again.app().getString("effectiveTheme"))

        // Last, with no sign-out after it: a role refresh the sign-in starts would undo one.
        signIn(controller2, bridge2, "usr-off-0001")
        bridge2.selectTab("field")
        awaitState(bridge2, "the field tab for an officer") { it.app().getString("activeTab") == "field" }
    }

    /** Signs in through the broker stand-in as the page and the browser would. */
    private fun signIn(controller: ActivityController<MainActivity>, bridge: SpatialGlassWebShell.NativeBridge, userId: String) {
        // The sign-in starts an activity whose data URI points at the broker; its scheme,
        // authority and state parameter are reused to call the pick endpoint directly.
        bridge.startGoogleSignIn()
        var start: Intent? = null
        assertTrue(DeviceHost.settle { start = shadowOf(controller.get().application).nextStartedActivity; start != null })
        val startUri = start!!.data!!
        // An empty redirect_uri is sent along with the start link's state, and the broker replies
        // with a redirect whose Location is the app's return link.
        val pick = URL("${startUri.scheme}://${startUri.authority}/api/v1/auth/google/pick?user=$userId" +
            "&redirect_uri=&state=${startUri.getQueryParameter("state")}").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header can be read and handed to the
        // activity as a VIEW intent.
        pick.instanceFollowRedirects = false
        val back = pick.getHeaderField("Location")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        awaitState(bridge, "signed in as $userId") { it.getJSONObject("auth").getString("userId") == userId }
    }

    // ── Place search and watchlist ──────────────────────────────────────────────

    @Test
    fun placeSearchAndWatchlist() {
        val (controller, bridge) = launchLive()
        // District, DS and GN lookups chain by pcode: LK31 lists LK3136, which lists LK3136015,
        // the GN the free-text search must also find.
        assertTrue(JSONArray(bridge.searchGeoDistricts()).ids("pcode").containsAll(listOf("LK11", "LK31")))
        assertTrue(JSONArray(bridge.searchGeoDs("LK31")).ids("pcode").contains("LK3136"))
        assertTrue(JSONArray(bridge.searchGeoGn("LK3136")).ids("pcode").contains("LK3136015"))
        // The first hit of the free-text search supplies every field of the real pin below.
        val hit = JSONArray(bridge.searchGeoQuery("Hikkaduwa Central")).getJSONObject(0)
        assertEquals("LK3136015", hit.getString("gnPcode"))

        bridge.addPinnedPlace("Parents", hit.getString("gnPcode"), hit.getString("gnName"), hit.getString("dsName"),
            hit.getString("districtName"), hit.getDouble("latitude"), hit.getDouble("longitude"))
        // Two pins without a GN code are added after the real one; the length check below shows
        // that only the real pin is kept.
        bridge.addPinnedPlace("", "", "", "", "", 0.0, 0.0)
        bridge.addPinnedPlace("No GN", "", "Nowhere", "", "", 0.0, 0.0)
        // Waits for the pin to have gauges, that is, for its own context to have been fetched, not
        // only for the entry to exist.
        val pinned = awaitState(bridge, "the pin with its own context") {
            it.getJSONArray("pinnedPlaces").length() > 0 && it.getJSONArray("pinnedPlaces").getJSONObject(0).getJSONArray("gauges").length() > 0
        }.getJSONArray("pinnedPlaces")
        assertEquals(1, pinned.length())
        val pin = pinned.getJSONObject(0)
        // The pin's gauge comes from its own GN in Galle, not from the device's Kotahena position.
        assertEquals(listOf("RG-GIN-BADDEGAMA"), pin.getJSONArray("gauges").ids())
        val pinId = pin.getString("id")

        // A node restarted a second later: the refreshed pin shows its new reading time.
        val observed = pin.getJSONArray("gauges").getJSONObject(0).getString("lastUpdated")
        // Sleeping just over a second before the reset makes the node's new lastUpdated differ
        // from the observed one.
        Thread.sleep(1_100)
        Node.control("reset")
        bridge.refreshPinnedPlace(pinId)
        awaitState(bridge, "the refreshed pin") {
            it.getJSONArray("pinnedPlaces").objects().single().getJSONArray("gauges").getJSONObject(0).getString("lastUpdated") != observed
        }

        // The pin survives a restart; then it can be removed.
        controller.pause().stop().destroy()
        val (_, bridge2) = launchLive()
        // The stored pin must keep its id across the restart, so it is the same entry and not one
        // recreated with a new id.
        assertEquals(listOf(pinId), awaitState(bridge2, "the stored pin") { it.getJSONArray("pinnedPlaces").length() == 1 }
            .getJSONArray("pinnedPlaces").ids())
        bridge2.removePinnedPlace(pinId)
        awaitState(bridge2, "no pins") { it.getJSONArray("pinnedPlaces").length() == 0 }
    }

    // ── Weather ─────────────────────────────────────────────────────────────────

    @Test
    fun weatherFromTheNodeAndForAPlaceWithoutItFromTheWeatherService() {
        val (_, bridge) = launchLive()
        // The node's weather for the device position comes with 24 hourly entries.
        val here = awaitState(bridge, "the node's weather") { !it.isNull("weather") }.getJSONObject("weather")
        assertEquals("DMC weather grid", here.getString("source"))
        assertEquals(24, here.getJSONArray("hourly").length())
        // Hikkaduwa Central has no weather at the node.
        bridge.addPinnedPlace("Beach", "LK3136015", "Hikkaduwa Central", "Hikkaduwa", "Galle", 6.1414, 80.1109)
        // The pin's weather comes from the outside weather service, shown by its source name, and
        // carries a seven-day daily list.
        val wx = awaitState(bridge, "the pin's weather") {
            it.getJSONArray("pinnedPlaces").length() == 1 && !it.getJSONArray("pinnedPlaces").getJSONObject(0).isNull("weather")
        }.getJSONArray("pinnedPlaces").getJSONObject(0).getJSONObject("weather")
        assertTrue(wx.getString("source"), wx.getString("source").contains("open-meteo", ignoreCase = true))
        assertEquals(7, wx.getJSONArray("daily").length())
    }

    // ── Force refresh all ───────────────────────────────────────────────────────

    @Test
    fun forceRefreshAllShowsTheNodesNewValues() {
        // At Hikkaduwa with a pin at Kotahena, each value below comes from one fetch only:
        // the context (gauge), the pin (alert) and the bootstrap (verified incident).
        val (_, bridge) = launchLive(6.1414, 80.1109)
        // The pin sits at Kotahena while the device is at Hikkaduwa, so the flood alert can only
        // reach the state through the pin's own context.
        bridge.addPinnedPlace("Home", "LK1103045", "Kotahena East", "Colombo", "Colombo", 6.9494, 79.8639)
        // Reads one value per source: the context's first gauge time, the pin's first alert time
        // and the first verified incident time; each is null until its fetch has landed.
        fun values(s: JSONObject): List<String?> = listOf(
            s.getJSONArray("gauges").objects().firstOrNull()?.getString("lastUpdated"),
            s.getJSONArray("pinnedPlaces").objects().firstOrNull()?.getJSONArray("alerts")?.objects()?.firstOrNull()?.getString("issuedAt"),
            s.getJSONObject("aid").getJSONArray("verifiedIncidents").objects().firstOrNull()?.getString("verifiedAt"),
        )
        // before is captured only once all three values are present.
        val before = values(awaitState(bridge, "context, pin and bootstrap") { values(it).all { v -> v != null } })
        // A node restarted a second later serves the same seed with new times.
        Thread.sleep(1_100)
        Node.control("reset")
        bridge.forceRefreshAll()
        // zip pairs each new value with its old one; all three must be present and changed, so a
        // single source that was not refreshed keeps the wait from passing.
        awaitState(bridge, "three new values") { s -> values(s).zip(before).all { (now, was) -> now != null && now != was } }
    }

    // ── Swarm bootstrap ─────────────────────────────────────────────────────────

    @Test
    fun bootstrapAdvisoriesSheltersAndVerifiedIncidentsReachTheState() {
        // Before any fix there is no place context: the certified shelters come from the bootstrap.
        val early = DeviceHost.launch(null, null).also { launched += it }
        awaitState(DeviceHost.bridge(early.get()), "the bootstrap's shelters without a fix") {
            it.getJSONArray("shelters").ids().containsAll(listOf("SH-COL-0142", "SH-GAL-0031"))
        }
        // Hikkaduwa's context names neither the Colombo flood warning nor the Kotahena incident:
        // both come from the bootstrap.
        val (_, bridge) = launchLive(6.1414, 80.1109)
        // The alert must be among the ids, and the verified incidents must be exactly that one
        // incident.
        awaitState(bridge, "the bootstrap's advisory and incident at Hikkaduwa") {
            it.place().getString("gnPcode") == "LK3136015" &&
                "DMC-FLD-2026-0412" in it.getJSONArray("alerts").ids("id") &&
                it.getJSONObject("aid").getJSONArray("verifiedIncidents").ids("incidentId") == listOf("INC-LK1103045-0417")
        }
    }

    // ── Codebook ────────────────────────────────────────────────────────────────

    @Test
    fun codebookListsEverySection() {
        val (_, bridge) = launchLive()
        // The codebook is read in English straight from the bridge; no state push is needed.
        val cb = JSONObject(bridge.getCodebookJson("en"))
        assertTrue(cb.getJSONArray("domains").length() > 0)
        val cats = cb.getJSONArray("categories")
        assertTrue(cats.length() > 0)
        val sits = cb.getJSONObject("situationsByCategory")
        // Each category code needs a non-empty list in situationsByCategory; a missing key throws
        // from getJSONArray and fails the test as well.
        for (code in cats.ids("code")) assertTrue(code, sits.getJSONArray(code).length() > 0)
        assertTrue(cb.getJSONArray("modifiers").length() > 0)
        assertTrue(cb.getJSONArray("impactCounts").length() > 0)
        // Every aid cluster must list at least one need.
        assertTrue(cb.getJSONArray("aidClusters").objects().all { it.getJSONArray("needs").length() > 0 })
    }

    // ── Rules the jobs rest on ───────────────────────────────────────────

    @Test
    fun contextParserRefusesAMissingSectionAndDropsNonPublicAlerts() {
        // The raw context body is fetched straight from the stub node for the Kotahena point and
        // then parsed without the app.
        val body = JSONObject(URL("https://h1.seed.example/api/v1/public/context?lat=6.949400&lon=79.863900").readText())
        val parsed = PublicContextManager.parseContextJson(body.toString())
        assertEquals("LK1103045", parsed.place.gn.pcode)
        assertEquals(listOf(kotahenaAlert), parsed.alerts.items.map { it.alertId })
        assertEquals(2, parsed.shelters.items.size)
        // Each required section is removed in turn from a copy; the parser must throw
        // IllegalArgumentException rather than return a partial context.
        for (section in listOf("place", "alerts", "gauges", "shelters", "freshness")) {
            val cut = JSONObject(body.toString()).apply { remove(section) }
            assertTrue(section, runCatching { PublicContextManager.parseContextJson(cut.toString()) }.exceptionOrNull() is IllegalArgumentException)
        }
        // Citizen reports, SOS frames, all-clears and demo items never become public alerts.
        val items = body.getJSONObject("alerts").getJSONArray("items")
        val flood = items.getJSONObject(0)
        // Each variant copies the real flood alert and changes its id plus one field, so that
        // field alone decides whether it is dropped.
        fun variant(id: String, vararg kv: Pair<String, String>) = JSONObject(flood.toString()).apply {
            put("alert_id", id); kv.forEach { (k, v) -> put(k, v) }
        }
        items.put(variant("C1", "source" to "citizen app"))
        items.put(variant("C2", "hazard_type" to "SOS"))
        items.put(variant("C3", "title" to "All clear: Kelani Ganga falling"))
        items.put(variant("C4", "title" to "Flood drill (Demo)"))
        items.put(variant("C5", "title" to "Hanwella — water_level (m)"))
        // After the five variants are appended, only the original alert remains.
        assertEquals(listOf(kotahenaAlert), PublicContextManager.parseContextJson(body.toString()).alerts.items.map { it.alertId })
        // Numbers sent as strings are not numbers.
        body.getJSONObject("gauges").getJSONArray("items").getJSONObject(0).put("level_m", "2.21")
        // level_m sent as the string "2.21" parses to 0.0, not to 2.21.
        assertEquals(0.0, PublicContextManager.parseContextJson(body.toString()).gauges.items[0].levelM, 0.0)
    }

    @Test
    fun bannerCandidatesKeepOnlyActionableUndismissedAlertsHereAndAtPins() {
        // Alerts that differ only in id, severity and areas, all flood type with a fixed issue
        // time.
        fun alert(id: String, severity: String, areas: String = "Colombo") = ActiveAlert(id, "Flood $id", "", "", severity, areas, "2026-01-01T00:00:00Z", "FLOOD")
        fun ctx(vararg alerts: ActiveAlert, atRisk: Boolean = false) = PublicContext(
            ResolvedPlace("Colombo", "Colombo", "Kotahena East", "LK1103045", 6.9494, 79.8639), alerts.toList(),
            if (atRisk) FloodExposure(true) else null, freshness = FreshnessMetadata(0L),
        )
        val here = ctx(alert("W", "WARNING"), alert("I", "INFO"), alert("O", "RED", "outside flood zone"), alert("A", " amber "), atRisk = true)
        val pin = PinnedPlaceItem("p1", "Parents", "LK3136015", "Hikkaduwa Central", "Hikkaduwa", "Galle", context = ctx(alert("G", "CRITICAL")))
        val all = PublicContextManager.collectActiveHazardCandidates(here, listOf(pin), emptySet())
        assertEquals(listOf("LOCAL_FLOOD_LK1103045", "LOCAL_ALERT_W_LK1103045", "LOCAL_ALERT_A_LK1103045", "PIN_ALERT_p1_G"), all.map { it.bannerKey })
        // All local candidates share one LOCAL slot; a pin's candidate gets a slot named after the
        // pin id.
        assertEquals(listOf("LOCAL", "LOCAL", "LOCAL", "PIN_p1"), all.map { it.slotKey })
        // Keys passed as dismissed drop out, and the remaining candidates keep their order.
        val left = PublicContextManager.collectActiveHazardCandidates(here, listOf(pin), setOf("LOCAL_FLOOD_LK1103045", "PIN_ALERT_p1_G"))
        assertEquals(listOf("LOCAL_ALERT_W_LK1103045", "LOCAL_ALERT_A_LK1103045"), left.map { it.bannerKey })
    }

    @Test
    fun offlineCarriesTheLastContextOverWithinTheSameAreaOnly() {
        // Loaded before fetching because no activity is launched in this test.
        GeoUnitsRepository.initialize(DeviceHost.context)
        // Blocks until fetchContext calls onComplete, for up to 30 seconds, so each step reads a
        // settled context.
        fun fetch(lat: Double, lon: Double) {
            val done = java.util.concurrent.CountDownLatch(1)
            PublicContextManager.fetchContext(lat, lon, onComplete = { done.countDown() })
            assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS))
        }
        fetch(DeviceHost.KOTAHENA_LAT, DeviceHost.KOTAHENA_LON)
        assertFalse(PublicContextManager.isOffline)
        Node.control("offline?on=1")
        // 2.35 km north: past the cache's 2.2 km, inside the 2.5 km same-area radius.
        fetch(6.97053, 79.8639)
        val near = PublicContextManager.currentContext!!
        assertTrue(PublicContextManager.isOffline)
        assertEquals("Offline · Area resolved on device", PublicContextManager.offlineRelativeTime)
        // Only the LK1103 prefix of Kotahena's code is required of the GN resolved on the device.
        assertTrue(near.place.gn.pcode, near.place.gn.pcode.startsWith("LK1103"))
        assertEquals(listOf(kotahenaAlert), near.alerts.items.map { it.alertId })
        assertTrue(near.shelters.items.isNotEmpty())
        // Wellawatta, 10 km away: nothing of Kotahena's is carried.
        fetch(6.8791, 79.8615)
        val far = PublicContextManager.currentContext!!
        // Wellawatta resolves on the device to its own GN, with empty alerts, shelters and gauges
        // and no flood exposure.
        assertEquals("LK1127085", far.place.gn.pcode)
        assertTrue(far.alerts.items.isEmpty() && far.shelters.items.isEmpty() && far.gauges.items.isEmpty())
        assertNull(far.floodExposure)
    }

    @Test
    fun aCertifiedShelterWithoutAStatusStaysInTheOfflineCache() {
        // A certified shelter with no status is saved to preferences and loaded into a new
        // repository; it must still come back as the nearest shelter.
        val hall = CertifiedShelterItem(id = "SH-COL-0142", nameEn = "Kotahena Central College Hall", latitude = 6.9512, longitude = 79.8601, dmcCertified = true)
        ShelterRepository().apply { setShelters(listOf(hall)) }.saveToPreferences(DeviceHost.context)
        val restored = ShelterRepository().apply { loadFromPreferences(DeviceHost.context) }
        assertEquals(listOf("SH-COL-0142"), restored.getNearestShelters(6.95, 79.86).map { it.id })
    }
}
