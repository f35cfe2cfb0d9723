/*
 * Drives sign-in, onboarding, aid requests and pledges, field mode, GN decisions, shelter sync,
 * app update, device intents and role refresh through the native bridge of a Robolectric
 * MainActivity against the stub node. Most tests start with launchSignedOut, which resets the
 * node, signs out and drains started intents and page scripts, so later checks see only what the
 * test itself caused. Sign-in calls startGoogleSignIn, fetches the node's pick page as a browser
 * would, and delivers the redirect link back to the activity. Results are checked both in the
 * bridge's state JSON and in the node's own records, read through Node.state.
 */
package lk.gov.dmc.sldms.mobile

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.stubs.DeviceHost
import lk.gov.dmc.sldms.mobile.stubs.PageStub
import lk.gov.dmc.sldms.mobile.stubs.StubServers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/** Identity, aid, field, shelters, update and device intents, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class IdentityJobsTest {
    /** The state the page reads. */
    private fun state(activity: MainActivity) = JSONObject(DeviceHost.bridge(activity).getInitialStateJson())

    private fun auth(activity: MainActivity) = state(activity).getJSONObject("auth")

    /** Whether the page was given a toast containing [part] since the app started signed out. */
    private fun toastSeen(activity: MainActivity, part: String) =
        DeviceHost.settle { PageStub.toasts().any { it.contains(part) } }

    /**
     * nextStartedActivity returns null once the queue is empty, so the sequence drains every
     * started intent; calling it also empties the queue, which is how stale intents are discarded.
     */
    private fun started(activity: MainActivity): List<Intent> =
        generateSequence { shadowOf(activity.application).nextStartedActivity }.toList()

    /** Starts the app signed out on a freshly seeded node. */
    private fun launchSignedOut(lat: Double? = DeviceHost.KOTAHENA_LAT, lon: Double? = DeviceHost.KOTAHENA_LON): ActivityController<MainActivity> {
        // The node is reset after launch, and the bridge signs out so a stored session from an
        // earlier test does not carry over.
        val controller = DeviceHost.launch(lat, lon)
        Node.control("reset")
        DeviceHost.bridge(controller.get()).signOut()
        DeviceHost.settle(300)
        // Drains intents raised during launch and sign-out so later single checks are not confused
        // by them.
        started(controller.get())
        // Cleared while holding the list's monitor, so the clear does not race with code that
        // locks the same list.
        synchronized(PageStub.scripts) { PageStub.scripts.clear() }
        return controller
    }

    /** The browser leg of sign-in: the node's page, the account [userId] picked, the return link it redirects to. */
    private fun returnLinkFor(startUrl: String, userId: String): Uri {
        // The start page lists one link per account; the regex takes the href containing
        // user=userId and unescapes &amp;.
        val page = URL(startUrl).readText()
        val pick = Regex("href=\"([^\"]*user=$userId[^\"]*)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
        // The pick href is resolved against the start URL, so a relative link still works.
        val conn = URL(URL(startUrl), pick).openConnection() as HttpURLConnection
        // Redirects are not followed: the 302's Location header is the return link for the app.
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        return Uri.parse(conn.getHeaderField("Location"))
    }

    /** Signs in as the page would: startGoogleSignIn, the browser, the return link delivered to the activity. */
    private fun signIn(controller: ActivityController<MainActivity>, userId: String) {
        val activity = controller.get()
        DeviceHost.bridge(activity).startGoogleSignIn()
        // single fails if sign-in started no browser intent for the start endpoint, or more than
        // one.
        val browser = started(activity).single { it.dataString.orEmpty().contains("/api/v1/auth/google/start") }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        controller.newIntent(Intent(Intent.ACTION_VIEW, returnLinkFor(browser.dataString!!, userId)))
        // Waits until the state shows the user, then settles a little longer so work started by
        // the sign-in can run before the test continues.
        assertTrue(DeviceHost.settle { auth(activity).getString("userId") == userId })
        DeviceHost.settle(500)
    }

    private fun nodeCitizen(userId: String): JSONObject {
        val list = Node.state().getJSONArray("citizens")
        // first throws when the node has no citizen with that user_id.
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("user_id") == userId }
    }

    private fun nodeSubmissions(type: String): List<JSONObject> {
        val list = Node.state().getJSONArray("submissions")
        // Keeps only the submissions of the given submission_type, in the node's order.
        return (0 until list.length()).map { list.getJSONObject(it) }.filter { it.getString("submission_type") == type }
    }

    // ── Sign-in ─────────────────────────────────────────────────────────────────

    @Test
    fun signInShowsTheUserSurvivesRestartAndSignOutClearsIt() {
        val controller = launchSignedOut()
        signIn(controller, "usr-cit-0001")
        val signedIn = auth(controller.get())
        assertEquals("Nimal Perera", signedIn.getString("displayName"))
        assertEquals("unverified", signedIn.getString("citizenStatus"))
        // Checked by prefix only, so any role starting with citizen passes.
        assertTrue(signedIn.getString("role"), signedIn.getString("role").startsWith("citizen"))

        // A restart: the process and its memory are gone, the stored session stays.
        AuthManager::class.java.getDeclaredField("activeSession").apply { isAccessible = true }.set(null, null)
        AuthSessionManager.logout()
        val restarted = DeviceHost.launch()
        // The new activity must read the user back from storage.
        assertEquals("usr-cit-0001", auth(restarted.get()).getString("userId"))
        DeviceHost.bridge(restarted.get()).signOut()
        assertTrue(DeviceHost.settle { !auth(restarted.get()).getBoolean("authenticated") })
        // A further launch after sign-out must also come up signed out, so sign-out cleared the
        // stored session too.
        assertFalse(auth(DeviceHost.launch().get()).getBoolean("authenticated"))
    }

    @Test
    fun aRejectedTokenLeavesTheUserSignedOutWithAMessage() {
        val controller = launchSignedOut()
        // A forged token arrives on the app's redirect scheme; the node refuses it, the page gets
        // a toast with 401, and the user stays a guest on the account tab.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lk.gov.dmc.sldms://oauth2redirect?id_token=gid-forged-0000&state=x")))
        assertTrue(toastSeen(controller.get(), "401"))
        assertFalse(auth(controller.get()).getBoolean("authenticated"))
        assertEquals("account", state(controller.get()).getJSONObject("app").getString("activeTab"))
    }

    @Test
    fun signInRefusesUnsafeSessionClaims() {
        launchSignedOut()
        val node = "https://h1.seed.example"
        // The real transport is saved here and restored in finally, so later tests talk to the
        // node again.
        val real = AuthManager.httpTransport
        // A reply that sign-in accepts; each case below changes one field of a copy of it.
        val good = JSONObject("""{"access_token":"at-x-1","user_id":"usr-x-1","citizen_status":"unverified","roles":["citizen"]}""")
        try {
            // The changed fields are the access token, a roles list of citizen_verified or
            // superuser, citizen_status rejected, status revoked, and an empty user_id; each must
            // fail and leave the app a guest with no session.
            for (reply in listOf(
                JSONObject(good.toString()).put("access_token", "edge_forged"),
                JSONObject(good.toString()).put("roles", JSONArray(listOf("citizen_verified"))),
                JSONObject(good.toString()).put("roles", JSONArray(listOf("superuser"))),
                JSONObject(good.toString()).put("citizen_status", "rejected"),
                JSONObject(good.toString()).put("status", "revoked"),
                JSONObject(good.toString()).put("user_id", ""),
            )) {
                // The transport ignores the request and always answers 200 with the reply, so only
                // the reply's content decides the outcome.
                AuthManager.httpTransport = AuthHttpTransport { _, _, _, _, _ -> 200 to reply.toString() }
                assertFalse(reply.toString(), AuthManager.verifyGoogleIdToken(DeviceHost.context, node, "gid-x").isSuccess)
                assertTrue(reply.toString(), AuthSessionManager.isGuest())
                assertNull(AuthManager.currentSession)
            }
            // The unchanged reply is accepted, so the refusals above come from the changed fields
            // and not from the stubbed transport.
            AuthManager.httpTransport = AuthHttpTransport { _, _, _, _, _ -> 200 to good.toString() }
            assertTrue(AuthManager.verifyGoogleIdToken(DeviceHost.context, node, "gid-x").isSuccess)
        } finally {
            AuthManager.httpTransport = real
            AuthManager.logout(DeviceHost.context)
        }
    }

    @Test
    fun loopbackSignInAnswersTheCallbackAfterAnIdleBrowserConnection() {
        val activity = launchSignedOut().get()
        // The completion callback is empty; only the loopback listener's HTTP answer is checked.
        AuthManager.startGoogleLoopbackSignIn(activity, "https://h1.seed.example") {}
        assertTrue(DeviceHost.settle { started(activity).isNotEmpty() }) // the browser opens
        // The browser's speculative connection sends nothing; the callback comes on the next one.
        Socket("127.0.0.1", AuthManager.GOOGLE_LOOPBACK_PORT).use {
            Socket("127.0.0.1", AuthManager.GOOGLE_LOOPBACK_PORT).use { callback ->
                callback.soTimeout = 15_000
                // A minimal HTTP request with code and state in the query; the first response line
                // must be a 200.
                callback.getOutputStream().write("GET /?code=c-1&state=s-1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
                assertEquals("HTTP/1.1 200 OK", callback.getInputStream().bufferedReader().readLine())
            }
        }
    }

    // ── Onboarding ──────────────────────────────────────────────────────────────

    private val onboarding = """{"fullName":"Nimal Perera","nic":"199012345678","dob":"1990-04-12","phone":"+94771234567",""" +
        """"gnPcode":"LK1103045","address":"14 Jampettah Street, Colombo 13"}"""

    @Test
    fun onboardingReachesTheNodeAndShowsPending() {
        val controller = launchSignedOut()
        signIn(controller, "usr-cit-0001")
        DeviceHost.bridge(controller.get()).submitOnboarding(onboarding)
        assertTrue(toastSeen(controller.get(), "GN verification submitted"))
        // The status becomes pending_gn both in the app's auth state and in the node's citizen
        // record.
        assertEquals("pending_gn", auth(controller.get()).getString("citizenStatus"))
        val onNode = nodeCitizen("usr-cit-0001")
        assertEquals("pending_gn", onNode.getString("citizen_status"))
        assertEquals("Nimal Perera", onNode.getString("full_name"))
    }

    @Test
    fun onboardingRefusesMissingFieldsAndGuests() {
        val controller = launchSignedOut()
        val bridge = DeviceHost.bridge(controller.get())
        // Before sign-in the submit is refused with a toast and nothing is sent.
        bridge.submitOnboarding(onboarding)
        assertTrue(toastSeen(controller.get(), "Sign in with Google first"))

        signIn(controller, "usr-cit-0001")
        // Each required field is blanked in turn and must raise a toast with the paired text; the
        // blank gnPcode is reported with the word District.
        for ((field, message) in listOf("nic" to "NIC", "phone" to "Phone", "gnPcode" to "District")) {
            bridge.submitOnboarding(JSONObject(onboarding).put(field, "").toString())
            assertTrue(field, toastSeen(controller.get(), message))
        }
        // None of the refused submits changed the node's record.
        assertEquals("unverified", nodeCitizen("usr-cit-0001").getString("citizen_status"))
    }

    @Test
    fun nativeOnboardingWithoutConsentSubmitsNothingAndStaysUnverified() {
        val controller = launchSignedOut()
        signIn(controller, "usr-cit-0001")
        val activity = controller.get()
        // Switches to the native screens so the onboarding form is built from views that can be
        // searched.
        DeviceHost.showNativeScreens(activity)
        activity.showOnboarding()
        val form = DeviceHost.tree(activity.findViewById(R.id.contentContainer)!!)
        // Fields are found by hint, checkbox type and button label, so changed strings in the form
        // break these lookups.
        form.filterIsInstance<EditText>().single { it.hint == "12 digits or 9 digits + V/X" }.setText("199012345678")
        form.filterIsInstance<EditText>().single { it.hint == "+947XXXXXXXX" }.setText("+94771234567")
        // With consent unchecked, submit must show the consent message and keep the onboarding
        // overlay open.
        form.filterIsInstance<CheckBox>().single().isChecked = false
        form.filterIsInstance<TextView>().single { it.text == "Submit to GN for Verification" }.performClick()
        DeviceHost.settle(1_000)
        assertTrue(form.filterIsInstance<TextView>().any { it.isShown && it.text.startsWith("Consent to PDPA 2022") })
        assertEquals(MainActivity.OverlayScreen.ONBOARDING, activity.activeOverlay)
        assertEquals("unverified", (AuthSessionManager.getCurrentState() as AuthState.Authenticated).citizenStatus)
    }

    // ── Aid request ─────────────────────────────────────────────────────────────

    @Test
    fun aidRequestForAVerifiedIncidentReachesTheNodeAndIsListed() {
        val controller = launchSignedOut()
        val activity = controller.get()
        // An aid request needs a verified incident, so the test first waits until the bootstrap
        // has delivered one to the state.
        assertTrue(DeviceHost.settle {
            state(activity).getJSONObject("aid").getJSONArray("verifiedIncidents").toString().contains("INC-LK1103045-0417")
        })
        DeviceHost.bridge(activity).submitAidRequest(
            """{"verifiedIncidentId":"INC-LK1103045-0417","needCode":"N03","beneficiaries":4,"urgency":"IMMEDIATE","notes":"Two children"}"""
        )
        assertTrue(toastSeen(activity, "Relief request submitted"))
        // The request is checked in the state right after the toast; the node's copy is awaited
        // separately with settle.
        val listed = state(activity).getJSONObject("aid").getJSONArray("requests").getJSONObject(0)
        assertEquals("INC-LK1103045-0417", listed.getString("verifiedIncidentId"))
        assertEquals(4, listed.getInt("beneficiaryCount"))
        assertTrue(DeviceHost.settle { nodeSubmissions("aid_request").isNotEmpty() })
        // The node stores the payload with snake_case keys.
        assertEquals("INC-LK1103045-0417", nodeSubmissions("aid_request")[0].getJSONObject("payload").getString("verified_incident_id"))
    }

    @Test
    fun aidRequestWithoutAVerifiedIncidentIsRefused() {
        val controller = launchSignedOut()
        val bridge = DeviceHost.bridge(controller.get())
        bridge.submitAidRequest("""{"verifiedIncidentId":"","needCode":"N03","beneficiaries":2}""")
        assertTrue(toastSeen(controller.get(), "erified incident"))
        // An id that is not among the verified incidents is refused with
        // VERIFIED_INCIDENT_REQUIRED.
        bridge.submitAidRequest("""{"verifiedIncidentId":"INC-NOT-VERIFIED-1","needCode":"N03","beneficiaries":2}""")
        assertTrue(toastSeen(controller.get(), "VERIFIED_INCIDENT_REQUIRED"))
        // Settles first so a late submission would be on the node before it is checked for none.
        DeviceHost.settle(1_000)
        assertTrue(nodeSubmissions("aid_request").isEmpty())
    }

    // ── Aid pledge ──────────────────────────────────────────────────────────────

    @Test
    fun aidPledgeIsRecordedAndListed() {
        val controller = launchSignedOut()
        val activity = controller.get()
        // Sent while signed out, and still recorded and listed.
        DeviceHost.bridge(activity).submitAidPledge(
            """{"pledgeType":"TRANSPORT","quantity":"1 lorry","donorName":"Silva Traders","phone":"+94112345678","notes":"Weekend"}"""
        )
        assertTrue(toastSeen(activity, "Aid pledge recorded"))
        val pledge = state(activity).getJSONObject("aid").getJSONArray("pledges").getJSONObject(0)
        assertEquals("TRANSPORT", pledge.getString("pledgeType"))
        // The page's quantity field is stored in the state as quantityOrCapacity.
        assertEquals("1 lorry", pledge.getString("quantityOrCapacity"))
        assertTrue(DeviceHost.settle { nodeSubmissions("aid_pledge").isNotEmpty() })
    }

    // ── Field mode ──────────────────────────────────────────────────────────────

    @Test
    fun fieldOfficerOpensTheWorkspaceSelectsAMissionAndChecksIn() {
        // No GPS fix: the check-in's coordinate format string is blank (see the report).
        val controller = launchSignedOut(null, null)
        val activity = controller.get()
        signIn(controller, "usr-off-0001")
        val bridge = DeviceHost.bridge(activity)
        bridge.openFieldWorkspace()
        // openFieldWorkspace switches an officer to the field tab, where field reports authorized.
        assertTrue(DeviceHost.settle { state(activity).getJSONObject("app").getString("activeTab") == "field" })
        assertTrue(state(activity).getJSONObject("field").getBoolean("authorized"))
        bridge.selectMission("MSN-COL-0007")
        assertTrue(DeviceHost.settle { state(activity).getJSONObject("field").optString("selectedMissionId") == "MSN-COL-0007" })
        // The coordinate string is blank because there is no fix.
        bridge.submitMissionCheckin("MSN-COL-0007", "", "At the riverbank")
        assertTrue(toastSeen(activity, "Check-in"))
        assertTrue(DeviceHost.settle { nodeSubmissions("mission_checkin").isNotEmpty() })
        // The check-in moves the node's first mission to ON_SCENE.
        assertEquals("ON_SCENE", Node.state().getJSONArray("missions").getJSONObject(0).getString("status"))
    }

    @Test
    fun aCitizenCannotOpenFieldMode() {
        val controller = launchSignedOut()
        val activity = controller.get()
        signIn(controller, "usr-cit-0001")
        val bridge = DeviceHost.bridge(activity)
        // Both the workspace request and a direct tab change leave a citizen on account, with
        // field unauthorised.
        bridge.openFieldWorkspace()
        assertTrue(toastSeen(activity, "Officer role required"))
        bridge.selectTab("field")
        DeviceHost.settle(300)
        assertEquals(MainActivity.NavTab.ACCOUNT, activity.activeTab)
        assertFalse(state(activity).getJSONObject("field").getBoolean("authorized"))
    }

    // ── GN decision ─────────────────────────────────────────────────────────────

    @Test
    fun gnDecisionReachesTheNodeAndChangesTheCitizensStatus() {
        val controller = launchSignedOut()
        val activity = controller.get()
        signIn(controller, "usr-off-0001")
        DeviceHost.bridge(activity).submitGnDecision("usr-cit-0002", "APPROVED", "NIC checked at the office", "VR-12")
        assertTrue(toastSeen(activity, "Citizen verified (usr-cit-0002)"))
        assertEquals("verified", nodeCitizen("usr-cit-0002").getString("citizen_status"))
        // The decision is recorded on the node under the signed-in officer's id.
        assertEquals("usr-off-0001", Node.state().getJSONArray("gn_decisions").getJSONObject(0).getString("officer_id"))
    }

    @Test
    fun gnDecisionRefusalsSelfApprovalNotPendingAndCitizens() {
        val controller = launchSignedOut()
        val activity = controller.get()
        val bridge = DeviceHost.bridge(activity)
        signIn(controller, "usr-off-0001")
        // An officer approving its own account is refused with SELF_APPROVAL_FORBIDDEN.
        bridge.submitGnDecision("usr-off-0001", "APPROVED", "", "")
        assertTrue(toastSeen(activity, "SELF_APPROVAL_FORBIDDEN"))
        // usr-cit-0001 is not pending, and the node answers 409.
        bridge.submitGnDecision("usr-cit-0001", "APPROVED", "", "")
        assertTrue(toastSeen(activity, "HTTP 409"))
        // MAYBE is not a decision the app accepts.
        bridge.submitGnDecision("usr-cit-0002", "MAYBE", "", "")
        assertTrue(toastSeen(activity, "Unsupported GN decision"))

        // Signed in again as a citizen, the decision is refused for lack of the officer role;
        // afterwards the node holds no decisions and usr-cit-0002 is still pending.
        bridge.signOut()
        signIn(controller, "usr-cit-0001")
        bridge.submitGnDecision("usr-cit-0002", "APPROVED", "", "")
        assertTrue(toastSeen(activity, "Grama Niladhari Officer role required"))
        assertEquals(0, Node.state().getJSONArray("gn_decisions").length())
        assertEquals("pending_gn", nodeCitizen("usr-cit-0002").getString("citizen_status"))
    }

    // ── Shelter sync ────────────────────────────────────────────────────────────

    @Test
    fun shelterSyncSendsTheLoadedCertifiedShelter() {
        val controller = launchSignedOut()
        val activity = controller.get()
        signIn(controller, "usr-off-0001")
        // The sync sends a certified shelter the app already holds; its id is checked only for the
        // SH- prefix.
        DeviceHost.bridge(activity).submitShelterSync()
        assertTrue(toastSeen(activity, "Shelter synced"))
        assertTrue(DeviceHost.settle { nodeSubmissions("shelter_sync").isNotEmpty() })
        assertTrue(nodeSubmissions("shelter_sync")[0].getJSONObject("payload").getString("shelter_id").startsWith("SH-"))
    }

    @Test
    fun shelterSyncWithNoShelterLoadedSaysSo() {
        // This test sets up its own node: reset, then offline, so the launch cannot load shelters
        // from it.
        StubServers.ensureStarted()
        Node.control("reset")
        Node.control("offline?on=1")
        try {
            val controller = DeviceHost.launch()
            val activity = controller.get()
            DeviceHost.settle(1_000)
            // Nothing loaded: what earlier tests left in memory is dropped, and the node stays unreachable.
            ShelterManager.SHELTERS.clear()
            activity.contextRepo.clearContext()
            activity.shelterRepo.clear()
            DeviceHost.bridge(activity).submitShelterSync()
            assertTrue(toastSeen(activity, "No certified shelter loaded to sync"))
        } finally {
            // Offline is switched off in finally, so a failed assertion does not leave the node
            // offline for later tests.
            Node.control("offline?on=0")
        }
    }

    // ── App update ──────────────────────────────────────────────────────────────

    @Test
    fun appUpdateShowsTheNewerBuildAndDownloadOpensIt() {
        val controller = launchSignedOut()
        val activity = controller.get()
        val bridge = DeviceHost.bridge(activity)
        bridge.checkAppUpdate(true)
        assertTrue(DeviceHost.settle { !state(activity).getJSONObject("app").isNull("updateInfo") })
        val update = state(activity).getJSONObject("app").getJSONObject("updateInfo")
        // The stub node offers version code 320.
        assertEquals(320, update.getInt("versionCode"))
        // Drains earlier intents so the single check below sees only the download.
        started(activity)
        bridge.downloadApk(update.getString("downloadUrl"))
        DeviceHost.settle(300)
        val opened = started(activity).single()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The download opens the given URL in a VIEW intent.
        assertEquals(update.getString("downloadUrl"), opened.dataString)
    }

    // ── Device intents ──────────────────────────────────────────────────────────

    @Test
    fun deviceIntentsDialDirectionsPermissionsAndBack() {
        val controller = launchSignedOut()
        val activity = controller.get()
        val bridge = DeviceHost.bridge(activity)
        bridge.dialHotline("117")
        bridge.openDirections(6.9512, 79.8601, "Kotahena Central College Hall")
        DeviceHost.settle(300)
        val opened = started(activity)
        // Dial and directions each start one intent; the geo URI must begin with the given
        // coordinates.
        val dial = opened.single { it.action == Intent.ACTION_DIAL }
        val geo = opened.single { it.data?.scheme == "geo" }
        assertEquals("tel:117", dial.dataString)
        assertTrue(geo.dataString!!.startsWith("geo:6.9512,79.8601"))

        // SEND_SMS is denied and a rationale is set to be shown; the permission request must still
        // include it.
        shadowOf(activity.application).denyPermissions(Manifest.permission.SEND_SMS)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true)
        bridge.requestAppPermissions()
        DeviceHost.settle(300)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.SEND_SMS))

        // The page has loaded (DeviceHost reports it, as the WebView would), so back goes to the page first.
        val page = DeviceHost.webView(activity)
        bridge.selectTab("aid")
        DeviceHost.settle(300)
        activity.onBackPressed()
        // Back is handed to the page through __handleDmsBack instead of changing tabs natively, so
        // the tab stays AID.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("__handleDmsBack"))
        DeviceHost.settle(300)
        assertEquals(MainActivity.NavTab.AID, activity.activeTab)
    }

    // ── Role refresh ────────────────────────────────────────────────────────────

    @Test
    fun accountVisitRefreshesTheRoleAndLosingTheFieldRoleClosesFieldMode() {
        val controller = launchSignedOut()
        val activity = controller.get()
        signIn(controller, "usr-off-0001")
        val bridge = DeviceHost.bridge(activity)
        bridge.openFieldWorkspace()
        DeviceHost.settle(500)
        assertEquals(MainActivity.NavTab.FIELD_MODE, activity.activeTab)

        // The node now gives this officer only the citizen role; a workspace refresh reads it,
        // leaves field mode for account and clears hasFieldRole.
        Node.control("roles?user=usr-off-0001&roles=citizen")
        bridge.refreshFieldWorkspace()
        assertTrue(DeviceHost.settle { activity.activeTab == MainActivity.NavTab.ACCOUNT })
        assertTrue(DeviceHost.settle { !auth(activity).getBoolean("hasFieldRole") })

        // Officer roles are restored, and visiting the account tab alone refreshes them.
        Node.control("roles?user=usr-off-0001&roles=gn_officer,field_officer")
        bridge.selectTab("account")
        assertTrue(DeviceHost.settle { auth(activity).getBoolean("hasFieldRole") })
    }

    @Test
    fun aRoleOutsideTheAllowlistEndsTheSessionOnRefresh() {
        val controller = launchSignedOut()
        val activity = controller.get()
        signIn(controller, "usr-off-0001")
        // superuser is outside the allowed roles, so the refresh on the account tab ends the
        // session entirely.
        Node.control("roles?user=usr-off-0001&roles=field_officer,superuser")
        DeviceHost.bridge(activity).selectTab("account")
        assertTrue(DeviceHost.settle { !auth(activity).getBoolean("authenticated") })
        assertNull(AuthManager.currentSession)
    }

    @Test
    fun aSignOutWhileTheRoleRefreshWaitsOnTheNodeStands() {
        signIn(launchSignedOut(), "usr-off-0001")
        // Makes the real request and then signs out, so the sign-out lands while the refresh is
        // still waiting on the node.
        val signOutMeanwhile = AuthHttpTransport { method, url, headers, body, timeoutMs ->
            DefaultAuthHttpTransport.execute(method, url, headers, body, timeoutMs).also { AuthManager.logout(DeviceHost.context) }
        }
        // The refresh reports false, and the guest state left by the sign-out stands.
        assertFalse(AuthSessionManager.refreshRoleFromSwarm(SwarmNodeRouter.getActiveBaseUrl(), signOutMeanwhile, DeviceHost.context))
        assertTrue(AuthSessionManager.isGuest())
    }
}
