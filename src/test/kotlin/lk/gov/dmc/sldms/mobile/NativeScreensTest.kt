/*
 * Drives MainActivity's native layout under Robolectric and checks what its screens show and what
 * they send to the stub node. Each test starts from a reset node and a logged-out user, launches
 * the activity through DeviceHost and finds views by their visible text. The click helper taps a
 * view and then settles, so asynchronous work can land before the next lookup. Results are read
 * back from the node's recorded state through Node, or from the activity's repositories, its
 * active tab and its active overlay.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import lk.gov.dmc.sldms.mobile.stubs.DeviceHost
import lk.gov.dmc.sldms.mobile.stubs.StubServers
import lk.gov.dmc.sldms.mobile.ui.HomeScreen
import lk.gov.dmc.sldms.mobile.ui.PinLocationScreen
import lk.gov.dmc.sldms.mobile.ui.SafeOsmRouteMapView
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The native screens MainActivity draws while the web shell is not mounted (issues 9, 10, 11). */
@RunWith(RobolectricTestRunner::class)
class NativeScreensTest {

    @Before
    fun reset() {
        StubServers.ensureStarted()
        // Clears everything the node has recorded, so the submission counts below start at zero
        // for every test.
        Node.control("reset")
        // The ACCOUNT tab check later expects the signed-out text, and the FIELD_MODE sign-in
        // needs a fresh start, so any earlier sign-in is dropped.
        AuthManager.logout(DeviceHost.context)
    }

    /**
     * Walks the report cascade twice. The first pass skips urgency and must be refused with a
     * toast and no submission. The second goes back, picks High and must send exactly one report
     * with the chosen category, incident type and severity plus the confirmed location.
     */
    @Test
    fun reportTabHandsTheCascadeTheChosenDraftAndRefusesAnEmptyChoice() {
        val activity = nativeApp()
        activity.findViewById<View>(R.id.navReport)!!.performClick()
        click(activity, "Weather, Water & Land")
        click(activity, "Flood")
        click(activity, "Houses flooded")
        click(activity, "Continue →")
        // Urgency left unchosen: Submit is refused with a message and nothing is sent.
        click(activity, "Continue →")
        click(activity, "✓ Confirm This Location")
        click(activity, "Submit Report")
        assertEquals("Choose a category, situation, urgency and location before submitting.", ShadowToast.getTextOfLatestToast())
        // This is read from the node itself, so it proves nothing left the device, not merely that
        // the screen stayed where it was.
        assertEquals(0, Node.state().getJSONArray("submissions").length())

        // Two steps back from the submit screen, through the location step, return to the urgency
        // choice.
        click(activity, "← Back")
        click(activity, "← Back")
        click(activity, "High")
        click(activity, "Continue →")
        click(activity, "✓ Confirm This Location")
        click(activity, "Submit Report")
        // Sending is asynchronous, so settle polls until the node holds exactly one submission
        // instead of reading once.
        assertTrue(DeviceHost.settle { Node.state().getJSONArray("submissions").length() == 1 })
        val report = Node.state().getJSONArray("submissions").getJSONObject(0).getJSONObject("payload")
        assertEquals("FL", report.getString("category"))
        assertEquals("FL-02", report.getString("incident_type"))
        assertEquals("HIGH", report.getString("severity"))
        // Neither the GN code nor the latitude was entered in this flow; they are whatever the
        // location step confirmed.
        assertEquals("LK1103045", report.getString("gn_pcode"))
        assertEquals(6.949, report.getDouble("latitude"), 1e-9)
        // The sent marker follows the asynchronous send, so it is awaited too.
        assertTrue(DeviceHost.settle { "✓ Sent" in shown(activity) })
    }

    @Test
    fun pinLocationSavesTheChosenGnWithThePinAndRefusesAMissingGn() {
        val activity = nativeApp()
        activity.findViewById<View>(R.id.navHotlines)!!.performClick()
        click(activity, "+ Pin Place")
        assertEquals(MainActivity.OverlayScreen.PIN_LOCATION, activity.activeOverlay)
        // The destructuring takes the first three spinners in tree order, so reordering them on
        // this screen would pick the wrong one without failing here.
        val (spDistrict, spDs, spGn) = views(activity).filterIsInstance<Spinner>()
        // Chosen from District downwards with a settle after each, because every name is searched
        // in whatever list that spinner holds at that moment.
        select(spDistrict, "Galle")
        select(spDs, "Hikkaduwa")
        select(spGn, "Hikkaduwa Central")
        val map = views(activity).filterIsInstance<PrecisionPinMapView>().single()
        // Read before saving, so the stored place can be compared with exactly what the map held.
        val lat = map.getPinnedLat()
        val lon = map.getPinnedLon()
        click(activity, "Save Pinned Place")
        // The test relies on the save appending the new place; any earlier pinned places stay
        // ahead of it.
        val pin = activity.pinnedRepo.getPinnedPlaces().last()
        assertEquals(listOf("LK3136015", "Hikkaduwa Central", "Hikkaduwa", "Galle"), listOf(pin.gnPcode, pin.gnDivision, pin.dsDivision, pin.district))
        assertEquals(lat, pin.latitude!!, 1e-9)
        assertEquals(lon, pin.longitude!!, 1e-9)
        // After a save the activity lands on WEATHER, not on the HOTLINES tab the flow started
        // from.
        assertEquals(MainActivity.NavTab.WEATHER, activity.activeTab)

        // The screen itself, with its GN choice gone: Save shows the error and adds nothing.
        var saved = 0
        // The save callback only counts its calls, so saved stays 0 unless validation lets a save
        // through.
        val screen = PinLocationScreen(activity, null, {}) { _, _, _, _, _, _, _ -> saved++ }
        val container = activity.findViewById<ViewGroup>(R.id.contentContainer)!!
        // The bare screen replaces whatever the activity drew, so click and shown search only this
        // screen.
        container.removeAllViews()
        container.addView(screen.buildView())
        // Both the name and the code are blanked, so the GN is missing by both measures.
        screen.selectedGnName = ""
        screen.selectedGnPcode = ""
        click(activity, "Save Pinned Place")
        assertEquals(0, saved)
        assertTrue("Please select a District, Divisional Secretariat, and GN Division." in shown(activity))
    }

    /**
     * Checks the text of each native tab for the cached context, then HomeScreen with no context
     * and with flood-only context, the route map dialog, three overlays, and finally FIELD_MODE
     * after a broker sign-in delivered as a deep link.
     */
    @Test
    fun eachNativeTabAndOverlayShowsItsContext() {
        val controller = DeviceHost.launch()
        val activity = controller.get()
        nativePath(activity)
        // Waits for weather in particular, because the weather overlay check below dereferences it
        // with !!.
        assertTrue(DeviceHost.settle { activity.contextRepo.getCachedContext()?.weather != null })
        // HOME from no context at all, as at every start before anything is known.
        val empty = HomeScreen(activity, {}, {}, emptyList(), {}, { _, _, _, _, _, _ -> }, { _, _ -> }).buildView(null)
        assertTrue("No local situation yet" in allText(empty))
        // At risk of flooding with no alert and no hazard summary: the danger card gives no all-clear.
        val floodOnly = activity.contextRepo.getCachedContext()!!.copy(alerts = emptyList(), activeHazardSummary = null)
        val atRisk = allText(HomeScreen(activity, {}, {}, emptyList(), {}, { _, _, _, _, _, _ -> }, { _, _ -> }).buildView(floodOnly))
        assertTrue(atRisk, "Flood risk for" in atRisk && "No active hazards" !in atRisk)

        // linkedMapOf keeps insertion order, so the tabs are visited from HOME to ACCOUNT, the
        // last while still signed out.
        val expected = linkedMapOf(
            MainActivity.NavTab.HOME to "Nagalagam Street",
            MainActivity.NavTab.WEATHER to "Kotahena East",
            MainActivity.NavTab.SHELTERS to "Kotahena Central College Hall",
            MainActivity.NavTab.REPORT to "STEP 1 OF 6",
            MainActivity.NavTab.AID to "Houses flooded along the Kelani Ganga bank",
            MainActivity.NavTab.ACCOUNT to "Sign in",
        )
        for ((tab, text) in expected) {
            activity.navigateTo(tab)
            // A fixed wait rather than a condition. On failure the message dumps everything shown.
            DeviceHost.settle(1_000)
            assertTrue("$tab shows $text:\n${shown(activity)}", text in shown(activity))
        }
        activity.navigateTo(MainActivity.NavTab.SHELTERS)
        click(activity, "🗺 Route Map")
        // The route map opens in a dialog outside contentContainer, so the dialog window's decor
        // view is searched instead.
        assertEquals(1, DeviceHost.tree(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<SafeOsmRouteMapView>().size)
        activity.navigateTo(MainActivity.NavTab.HOME)
        click(activity, "🗺 Tap for weather map")
        assertEquals(MainActivity.OverlayScreen.WEATHER_DETAIL, activity.activeOverlay)
        val wx = activity.contextRepo.getCachedContext()!!.weather!!
        // The overlay must show the cached weather's own condition text, which ties the screen to
        // the context rather than to fixed wording.
        assertTrue(shown(activity), "Kotahena East" in shown(activity) && wx.conditionEn in shown(activity))
        activity.navigateTo(MainActivity.NavTab.HOME)
        click(activity, "📈 Nagalagam Street")
        assertEquals(MainActivity.OverlayScreen.HAZARD_TREND_DETAIL, activity.activeOverlay)
        assertTrue(shown(activity), "Kelani Ganga" in shown(activity))
        activity.navigateTo(MainActivity.NavTab.WEATHER)
        click(activity, "📅 7-Day Forecast")
        assertEquals(MainActivity.OverlayScreen.SEVEN_DAY_FORECAST, activity.activeOverlay)
        assertTrue(shown(activity), wx.daily.first().date in shown(activity))

        // FIELD_MODE, for a field officer signed in through the sign-in broker.
        val pick = URL("https://h1.seed.example/api/v1/auth/google/pick?user=usr-off-0001&state=t")
            .openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the broker's redirect can be
        // handed to the activity as a VIEW intent.
        pick.instanceFollowRedirects = false
        // newIntent passes the intent to the activity that is already running instead of launching
        // a new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(pick.getHeaderField("Location"))))
        // The workspace button appears only after the sign-in intent has been processed, so it is
        // awaited.
        assertTrue(DeviceHost.settle { "🛡️ Open Field Responder Workspace" in shown(activity) })
        click(activity, "🛡️ Open Field Responder Workspace")
        // The missions and GN queue stay empty: FieldWorkspaceCoordinator.extractStr's regex is blank.
        assertTrue(DeviceHost.settle { activity.activeTab == MainActivity.NavTab.FIELD_MODE && "ROLE: GN_OFFICER" in shown(activity) })
    }

    /** Launches the app and leaves it as a failed web-shell mount does: no shell, native layout shown. */
    private fun nativeApp(): MainActivity {
        val activity = DeviceHost.launch().get()
        nativePath(activity)
        // Any cached context is enough here; tests that need weather wait for it separately.
        assertTrue(DeviceHost.settle { activity.contextRepo.getCachedContext() != null })
        return activity
    }

    private fun nativePath(activity: MainActivity) {
        // Shows the native layout and then selects HOME, so every test starts on the same tab.
        DeviceHost.showNativeScreens(activity)
        activity.navigateTo(MainActivity.NavTab.HOME)
    }

    /**
     * Searches only the content container; the bottom navigation is reached through findViewById
     * instead.
     */
    private fun views(activity: MainActivity): List<View> = DeviceHost.tree(activity.findViewById(R.id.contentContainer)!!)

    /**
     * Removes word joiners, turns non-breaking spaces into plain spaces and trims, so labels
     * compare as the tests type them.
     */
    private fun TextView.plain() = text.toString().replace("\u2060", "").replace('\u00A0', ' ').trim()

    private fun allText(v: View) = DeviceHost.tree(v).filterIsInstance<TextView>().joinToString("\n") { it.plain() }

    private fun shown(activity: MainActivity) = allText(activity.findViewById(R.id.contentContainer)!!)

    /** Taps the view showing [label] (exactly, else as a prefix), or the nearest parent that takes taps. */
    private fun click(activity: MainActivity, label: String) {
        // Only views currently shown count, so hidden steps that carry the same label are skipped.
        val texts = views(activity).filterIsInstance<TextView>().filter { it.isShown }
        // Matching falls back from an exact match to a prefix and then to a substring. For
        // example, "Continue →" would match "Continue → later" by prefix when no exact text
        // exists.
        var v: View = texts.firstOrNull { it.plain() == label } ?: texts.firstOrNull { it.plain().startsWith(label) }
            ?: texts.firstOrNull { label in it.plain() } ?: throw AssertionError("no \"$label\" in:\n${shown(activity)}")
        // Climbs to the nearest ancestor that has a click listener; if there is none, the cast of
        // a non-View parent throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // A short settle after every tap lets the screen react before the next lookup.
        DeviceHost.settle(300)
    }

    /** Picks [name] in the spinner as a user would from its list. */
    private fun select(spinner: Spinner, name: String) {
        // first throws when the name is missing from the adapter, which fails the test at that
        // choice; items are compared by their toString.
        val i = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == name }
        spinner.setSelection(i)
        DeviceHost.settle(300)
    }
}
