/*
 * Calls the managers that have no screen directly, then checks their return values and what the
 * stub node recorded. Setup resets the node, registers AndroidKeyStoreStub when no AndroidKeyStore
 * provider is present, and points MissionExecutionManager at the node. Mission calls then post to
 * the node, and the tests read its mission_records filtered by kind. The officer and GN-review
 * tests first sign in through a Google ID token check; the notification, asset and hotline tests
 * check results without reading the node.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Intent
import lk.gov.dmc.sldms.mobile.stubs.AndroidKeyStoreStub
import lk.gov.dmc.sldms.mobile.stubs.DeviceHost
import lk.gov.dmc.sldms.mobile.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Security

/** The managers with no screen of their own, called through their own code. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    /**
     * The base address passed to every manager call that talks to the node.
     */
    private val node = "https://h1.seed.example"
    /**
     * A getter, so each use reads DeviceHost.context afresh.
     */
    private val context get() = DeviceHost.context

    /** The field responder leader's posting that the node hands out for activation token DMCKE7Q4M2 (seed). */
    private val leader = OfficerPosting(
        id = "pst-0002", orgId = "org-dmc", orgName = "Disaster Management Centre", designationId = "des-fr",
        title = "Field Responder Leader, Colombo DS", scopeType = "DS", scopeId = "LK1103", roleCode = "ROLE_LEADER",
        clearanceLevel = "L2-OPS", permissions = listOf("MISSION_CHECKIN", "MISSION_HANDOVER", "SMS_ORDER"),
    )

    @Before
    fun setUp() {
        StubServers.ensureStarted()
        // Registered only when absent, because security providers stay installed for the rest of
        // the JVM run.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        Node.control("reset")
        // MissionExecutionManager is a singleton, so its state is cleared and its base address set
        // again before every test.
        MissionExecutionManager.resetStateForTesting()
        MissionExecutionManager.apiBaseUrl = node
    }

    /**
     * Reads every record the node holds and keeps those of one kind. Callers use single(), so each
     * test expects exactly one record of that kind since the reset.
     */
    private fun missionRecords(kind: String): List<JSONObject> {
        val list = Node.state().getJSONArray("mission_records")
        return (0 until list.length()).map { list.getJSONObject(it) }.filter { it.getString("kind") == kind }
    }

    private fun signInOfficer() {
        // Signs in through the node's token check; officer activation and GN approval depend on
        // it.
        assertTrue(AuthManager.verifyGoogleIdToken(context, node, "gid-off-kumari-93d2").isSuccess)
    }

    // ── MissionExecutionManager ──────────────────────────────────────────────

    @Test
    fun missionCheckinReachesTheMissionsApi() {
        val checkin = MissionCheckinRecord(
            missionId = "MSN-COL-0007", memberId = "usr-off-0001", callsign = "KE-07/A", latitude = 6.9494,
            longitude = 79.8639, batteryPct = 64, statusCode = "OS-01", statusSummary = "On scene at the riverbank",
        )
        // isDataOff = false takes the data path, so the stored record reports its channel as IP.
        val stored = MissionExecutionManager.submitCheckin(leader, checkin, isDataOff = false).getOrThrow()
        assertEquals("IP", stored.channel)
        val rec = missionRecords("checkins").single()
        assertEquals("pst-0002", rec.getString("user_id"))
        // The node records this role for the posting, which differs from its roleCode; the
        // expected mapping is pinned here.
        assertEquals("divisional_secretary", rec.getString("tabletop_role"))
        assertEquals(64, rec.getJSONObject("body").getInt("battery_pct"))
        // Coordinates travel nested under body.location and are compared within 1e-9.
        assertEquals(6.9494, rec.getJSONObject("body").getJSONObject("location").getDouble("lat"), 1e-9)
    }

    @Test
    fun handoverToAShelterReachesTheMissionsApiAndQueuesTheShelterCheckin() {
        val handover = MissionHandoverRecord(
            missionId = "MSN-COL-0007", personRef = "198812345678", evacueeName = "W. S. Fernando", headcount = 3,
            destinationId = "SH-COL-0142", destinationName = "Kotahena Central College Hall", receivedByName = "R. Silva",
        )
        val stored = MissionExecutionManager.recordHandover(leader, handover, isDataOff = false).getOrThrow()
        // A handover whose destination is a shelter must also yield a shelter check-in id.
        assertNotNull(stored.shelterCheckinId)
        val body = missionRecords("handovers").single().getJSONObject("body")
        assertEquals("W. S. Fernando", body.getString("evacuee_name"))
        assertEquals(3, body.getInt("headcount"))
    }

    @Test
    fun smsOrderIsDeliveredThroughTheMissionsApi() {
        val order = MissionSMSOrderRecord(missionId = "MSN-COL-0008", orderCode = "MS-01", placeId = "SH-COL-0142", affectedCnt = 40, note = "Water needed")
        val sent = MissionExecutionManager.broadcastCodedOrder(leader, order, isDataOff = false).getOrThrow()
        assertTrue(sent.isDelivered)
        // The order goes over data, yet a coded frame is still produced and must not be blank.
        assertTrue(sent.rawFrameHex.isNotBlank())
        val body = missionRecords("sms-order").single().getJSONObject("body")
        assertEquals(40, body.getInt("affected_cnt"))
    }

    @Test
    fun sinhalaSituationReportByCodedSmsDecodesWhole() {
        // Sinhala text puts multi-byte characters through the coded SMS path.
        val summary = "ගංවතුර නිසා කොටහේන පාලම යට වී ඇත, මාර්ගය වසා ඇත"
        val update = MissionSituationUpdateRecord(
            missionId = "MSN-COL-0007", authorCallsign = "FR-12", authorName = "R. Silva", codebookCode = "SR-01",
            summary = summary, latitude = 6.9494, longitude = 79.8639,
        )
        // isDataOff = true sends by coded SMS, so the result carries a raw SMS frame.
        val sent = MissionExecutionManager.submitSituationUpdate(leader, update, isDataOff = true).getOrThrow()
        // The signed frame is taken out of the SMS text and decoded on its own, and the whole
        // summary must come back unchanged.
        val frame = MissionExecutionManager.extractSignedP9Frame(sent.rawSmsFrame!!)
        assertEquals(summary, EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(frame)).note)
    }

    @Test
    fun manifestIsSavedAndPassengersAreTicked() {
        val passenger = ManifestPassengerEntry(passengerName = "K. Perera", weightKg = 72.0)
        val manifest = MissionManifest(
            missionId = "MSN-COL-0007", assetId = "ast-1", assetName = "SLAF Bell 412", assetCategory = "HELICOPTER",
            pilotInCommandName = "Sqn Ldr Dias", pilotInCommandId = "pil-1", maxPayloadKg = 1200.0, maxPassengers = 8,
            maxStretchers = 2, departureSite = LandingSiteInfo("RMA", "Ratmalana", "AIRPORT"),
            landingSite = LandingSiteInfo("KCC", "Kotahena Central College", "HLS"), passengers = mutableListOf(passenger),
        )
        MissionExecutionManager.saveManifest(leader, manifest).getOrThrow()
        // The passenger moves to BOARDED and then to DELIVERED. The second call also passes a
        // landing-site code and a receiver's name, which must be echoed back.
        MissionExecutionManager.tickPassengerStatus(leader, "MSN-COL-0007", passenger.id, "BOARDED").getOrThrow()
        val delivered = MissionExecutionManager.tickPassengerStatus(leader, "MSN-COL-0007", passenger.id, "DELIVERED", "KCC", "R. Silva").getOrThrow()
        assertEquals("R. Silva", delivered.receivedByName)
        // Read from the in-memory manifest, where the one ticked passenger must count as
        // delivered.
        assertEquals(1, MissionExecutionManager.inMemoryManifests!!["MSN-COL-0007"]!!.deliveredCount)
    }

    // ── OfficerManager ───────────────────────────────────────────────────────

    @Test
    fun officerActivatesATokenAndTheNewPostingBecomesActive() {
        signInOfficer()
        // The token is given in lower case and is still accepted.
        val posting = OfficerManager.activateToken(context, "dmcke7q4m2", node).getOrThrow()
        assertEquals("pst-0002", posting.id)
        assertEquals("pst-0002", OfficerManager.getActivePosting(context)!!.id)
        assertTrue(OfficerManager.isOfficerModeActive(context))
        // Activating the same token again, now in upper case, must fail, so reuse is refused even
        // with different case.
        assertFalse(OfficerManager.activateToken(context, "DMCKE7Q4M2", node).isSuccess)
    }

    // ── ResourceAssetManager ─────────────────────────────────────────────────

    @Test
    fun assetIsRegisteredLockedToOneMissionAndMaskedForTheUncleared() {
        // Starts from an empty registry before registering the provider and its asset.
        ResourceAssetManager.clear()
        val provider = ResourceAssetManager.registerProvider(
            "SL Navy Eastern Command", ProviderType.INSTITUTION, ProviderCategory.MILITARY, "adm-navy", "+94112345600",
            TermsMode.REQUISITIONED, paymentTerms = "Government requisition", insuranceNotes = "Crown indemnity",
        )
        val boat = ResourceAssetManager.registerAsset("adm-navy", provider.id, "Inshore Patrol Craft", AssetType.BOAT, "SLN-IPC-12", "12 pax", 12.0, latitude = 6.95, longitude = 79.86)
        ResourceAssetManager.assignAssetToMission("ROLE_DUTY_OFFICER", boat.id, "MSN-COL-0007", "duty-1")
        // Assigning the same asset to a second mission must throw IllegalStateException, even for
        // a different role.
        val second = runCatching { ResourceAssetManager.assignAssetToMission("ROLE_COMMANDER", boat.id, "MSN-COL-0008", "cmd-1") }
        assertTrue(second.exceptionOrNull() is IllegalStateException)
        // A volunteer without forces clearance gets the registration masked and no latitude.
        val seen = ResourceAssetManager.getAsset(boat.id, "ROLE_VOLUNTEER", isForcesCleared = false)
        assertEquals("MIL-**** [REDACTED]", seen.identifierRegistration)
        assertEquals(null, seen.latitude)
        // Exactly two audit entries, in order; the refused assignment adds none.
        assertEquals(listOf("CREATE_ASSET", "ASSIGN_MISSION"), ResourceAssetManager.getAuditLogs(boat.id).map { it.action })
    }

    // ── GnReviewManager ──────────────────────────────────────────────────────

    @Test
    fun gnApprovalIsRecordedLocallyAndReachesTheNode() {
        signInOfficer()
        // Dropping the in-memory queue makes the manager start this test from a fresh queue.
        GnReviewManager.inMemoryQueue = null
        GnReviewManager.enqueueCitizenForGnValidation(context, GnReviewItem(
            citizenId = "usr-cit-0002", fullName = "Warnakulasuriya Sunil Fernando", nicNumberMasked = "********5678",
            residentialAddress = "27/3 Jampettah Street, Colombo 13", gnDivisionCode = "LK1103045", submittedAtIso = "2026-12-16T09:30:00Z",
        ))
        // The node unreachable: the decision is kept on the device and reported as not sent.
        Node.control("offline?on=1")
        // While the node is unreachable, approve reports failure. The same approval is retried
        // once the node is back and must then succeed, leave the pending queue and mark the
        // citizen verified on the node.
        assertFalse(GnReviewManager.approve(context, "usr-cit-0002", "NIC seen", "Vol 2 / P. 84", dmsBaseUrl = node).success)
        Node.control("offline?on=0")
        val result = GnReviewManager.approve(context, "usr-cit-0002", "NIC seen", "Vol 2 / P. 84", dmsBaseUrl = node)
        assertTrue(result.success)
        assertTrue(GnReviewManager.getPendingQueue(context, "LK1103045").none { it.citizenId == "usr-cit-0002" })
        val citizens = Node.state().getJSONArray("citizens")
        val sunil = (0 until citizens.length()).map { citizens.getJSONObject(it) }.first { it.getString("user_id") == "usr-cit-0002" }
        assertEquals("verified", sunil.getString("citizen_status"))
    }

    // ── NoGmsNotificationManager ─────────────────────────────────────────────

    @Test
    fun quietHoursSilenceRoutineCallsButNotCriticalOnes() {
        NoGmsNotificationManager.clearInbox()
        // The quiet window runs across midnight, from 22:00 to 06:00.
        NoGmsNotificationManager.setQuietPreferences(QuietPreferences(quietHoursEnabled = true, start = "22:00", end = "06:00"))
        // The !! fails the test at once if the colon-separated frame does not parse.
        val routine = NoGmsNotificationManager.parseSmsFallbackFrame("MSN:EVAC-KE-07:ROUTINE:LK1103045:Stand by for evacuation")!!
        val critical = routine.copy(callId = "call-2", priority = "CRITICAL")
        // 23:30 falls inside the window, so the routine call is suppressed.
        assertTrue(NoGmsNotificationManager.handleIncomingCall(routine, 23, 30) is CallHandlingOutcome.SuppressedQuietHours)
        // 01:15 is also inside the window, yet the CRITICAL copy rings and reports that it
        // overrode quiet hours.
        assertEquals(CallHandlingOutcome.AlertTriggered(critical, overrode = true), NoGmsNotificationManager.handleIncomingCall(critical, 1, 15))
        // 06:00, the end of the window, counts as outside: the routine call rings with no
        // override.
        assertEquals(CallHandlingOutcome.AlertTriggered(routine, overrode = false), NoGmsNotificationManager.handleIncomingCall(routine, 6, 0))
        // All three calls reach the inbox, the suppressed one included.
        assertEquals(3, NoGmsNotificationManager.inbox.size)
    }

    // ── EmergencyHotlineManager ──────────────────────────────────────────────

    @Test
    fun hotlinesOpenTheDiallerAndTheSmsComposer() {
        val dmc = EmergencyHotlineManager.HOTLINES.first { it.id == "dmc" }
        val dial = EmergencyHotlineManager.createDialIntent(dmc.number)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries a tel: URI of the hotline's number.
        assertEquals("tel:117", dial.dataString)
        val sms = EmergencyHotlineManager.createSmsIntent("1990", "Ambulance to 14 Jampettah Street")
        // The SMS composer is opened with an smsto: URI, and the message goes in the sms_body
        // extra.
        assertEquals("smsto:1990", sms.dataString)
        assertEquals("Ambulance to 14 Jampettah Street", sms.getStringExtra("sms_body"))
    }
}
