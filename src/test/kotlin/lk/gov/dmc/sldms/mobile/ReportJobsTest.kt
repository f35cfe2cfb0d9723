package lk.gov.dmc.sldms.mobile

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import lk.gov.dmc.sldms.mobile.core.TransportCascade
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.stubs.AndroidKeyStoreStub
import lk.gov.dmc.sldms.mobile.stubs.DeviceHost
import lk.gov.dmc.sldms.mobile.stubs.PageStub
import lk.gov.dmc.sldms.mobile.stubs.SmsRelayGatewayStub
import lk.gov.dmc.sldms.mobile.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.security.Security
import java.time.Duration

/** Incident reports and their transports, from the app's start, and the frame codec's rule. */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    /**
     * A getter rather than a stored value, so each use reads DeviceHost.context as it is at that
     * moment.
     */
    private val ctx get() = DeviceHost.context
    /**
     * The page's report JSON. Its values (situation code, GN pcode, affected count 7) are expected
     * back both in the node payload and inside decoded SMS frames, and the offline test replaces
     * its notes text to tell queued reports apart.
     */
    private val kotahenaReport =
        """{"categoryCode":"FL","situationCode":"FL-02","severity":"CRITICAL","notes":"Lane under water",""" +
            """"modifiers":{"M1":"Cut, no detour"},"counts":{"affected":7},"manualGnPcode":"LK1103045","manualGnName":"Kotahena East"}"""

    /**
     * The app's managers are process-wide objects that outlive one test, so each of them is put
     * back to a known state here; the relay outbox is cleared under the same lock the tests take
     * when they copy it.
     */
    @Before
    fun resetWorld() {
        StubServers.ensureStarted()
        Node.control("reset")
        SwarmNodeRouter.resetForTests()
        PigeonRelayManager.clearAll()
        EmergencyDispatchManager.networkConnectedOverride = null
        synchronized(SmsRelayGatewayStub.outbox) { SmsRelayGatewayStub.outbox.clear() }
    }

    /**
     * Each helper re-reads the whole state from the bridge, so a settle predicate built on it sees
     * fresh values on every poll.
     */
    private fun state(bridge: SpatialGlassWebShell.NativeBridge) = JSONObject(bridge.getInitialStateJson())
    /**
     * optJSONObject gives null until some report has an outcome, which is why callers use ?.
     * before reading it.
     */
    private fun outcome(bridge: SpatialGlassWebShell.NativeBridge) = state(bridge).getJSONObject("reportState").optJSONObject("lastReportOutcome")
    private fun photos(bridge: SpatialGlassWebShell.NativeBridge) = state(bridge).getJSONObject("reportState").getInt("attachedPhotosCount")
    /**
     * Filters the node's submissions by submission_type, so incident reports and carried pigeon
     * frames are counted apart.
     */
    private fun submissions(type: String) = Node.state().getJSONArray("submissions").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("submission_type") == type }
    }

    /** Launches at Kotahena East and waits until the node's context (and its relay numbers) arrived. */
    private fun launch(): Pair<MainActivity, SpatialGlassWebShell.NativeBridge> {
        val activity = DeviceHost.launch().get()
        val bridge = DeviceHost.bridge(activity)
        // The SMS paths below need the relay numbers, so launch blocks here for up to 20 seconds,
        // and the assert fails if they never arrive.
        assertTrue(DeviceHost.settle(20_000) { state(bridge).getJSONObject("app").getInt("emnetRelayCount") > 0 })
        return activity to bridge
    }

    /**
     * Registers a 3000-byte stream for a fake media URI in the shadow resolver. Byte i is i*n
     * truncated by toByte, so n = 2 gives 0, 2, 4, … and each n gives different content.
     */
    private fun image(n: Int, activity: Activity): Uri = Uri.parse("content://media/external/images/media/$n").also { uri ->
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(3000) { (it * n).toByte() }))
    }

    @Test
    fun reportOverDataReachesTheNodeWithItsValuesAndIsListed() {
        val (_, bridge) = launch()
        bridge.submitIncidentReport(kotahenaReport)
        // settle returns false on timeout, so assertTrue fails instead of hanging.
        assertTrue(DeviceHost.settle(30_000) { outcome(bridge)?.optBoolean("success") == true })
        // single() also proves that exactly one incident_report reached the node.
        val payload = submissions("incident_report").single().getJSONObject("payload")
        assertEquals("FL" to "FL-02", payload.getString("category_code") to payload.getString("incident_type"))
        // Joining with "|" checks five renamed fields in one assert, e.g. notes arrives as
        // description and counts.affected as people_affected.
        assertEquals("CRITICAL|Lane under water|LK1103045|Kotahena East|7",
            listOf("severity", "description", "gn_pcode", "gn_name", "people_affected").joinToString("|") { payload.get(it).toString() })
        assertEquals("Cut, no detour", payload.getJSONObject("modifiers").getString("M1"))
        assertEquals(7, payload.getJSONObject("impact_counts").getInt("affected"))
        val clientTimestamp = submissions("incident_report").single().getLong("client_timestamp")
        // The client timestamp only has to lie within 60 seconds of now, which leaves room for the
        // settle waits.
        assertEquals(System.currentTimeMillis().toDouble(), clientTimestamp.toDouble(), 60_000.0)
        assertEquals("DATA" to "Sent", outcome(bridge)!!.getString("channelUsed") to outcome(bridge)!!.getString("statusText"))
        val history = state(bridge).getJSONArray("history").getJSONObject(0)
        assertEquals("DATA", history.getString("channel"))
        assertEquals("LK1103045", history.getString("gnPcode"))

        // A JSON array is not a report: a toast is expected and the node count must stay at one.
        bridge.submitIncidentReport("""["FL","FL-02"]""")
        assertTrue(DeviceHost.settle(10_000) { PageStub.toasts().any { it.contains("JSON object") } })
        assertEquals(1, submissions("incident_report").size)
    }

    @Test
    fun pickedAndCapturedPhotosLeaveWithTheReportAndAreCleared() {
        val (activity, bridge) = launch()
        val shadow = shadowOf(activity)
        bridge.pickReportPhoto()
        // nextStartedActivityForResult takes the picker intent that the bridge just started;
        // receiveResult then plays the picker's answer back into the activity.
        val pick = shadow.nextStartedActivityForResult
        assertEquals(2002, pick.requestCode)
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image(1, activity)))
        bridge.captureReportPhoto()
        val capture = shadow.nextStartedActivityForResult
        assertEquals(2003, capture.requestCode)
        // The camera answers with a bitmap in the "data" extra instead of a URI, so both result
        // shapes are covered.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)))
        assertTrue(DeviceHost.settle(5_000) { photos(bridge) == 2 })

        bridge.submitIncidentReport(kotahenaReport)
        // Both conditions are awaited together: the attached count returns to 0 only once the
        // report is sent.
        assertTrue(DeviceHost.settle(30_000) { outcome(bridge)?.optBoolean("success") == true && photos(bridge) == 0 })
        val submissionId = submissions("incident_report").single().getString("submission_id")
        val attachments = Node.state().getJSONArray("attachments")
        assertEquals(2, attachments.length())
        // Both attachments carry the one submission_id, which ties them to that report.
        assertEquals(setOf(submissionId), (0 until 2).map { attachments.getJSONObject(it).getString("submission_id") }.toSet())

        bridge.pickReportPhoto()
        val clip = ClipData("photos", arrayOf("image/jpeg"), ClipData.Item(image(2, activity)))
        (3..7).forEach { clip.addItem(ClipData.Item(image(it, activity))) }
        // A multi-select answer arrives as ClipData: image 2 plus images 3 to 7, six in all, yet
        // the count is expected to settle at five.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertTrue(DeviceHost.settle(5_000) { photos(bridge) == 5 })
        bridge.clearReportPhotos()
        assertTrue(DeviceHost.settle(5_000) { photos(bridge) == 0 })
    }

    @Test
    fun reportOverSmsRelayLeavesAsFramesAndTheRelayReceiptMarksItDelivered() {
        val (_, bridge) = launch()
        // Forcing this tier skips the data channel, so the report can only leave by SMS.
        bridge.setTransportTier("FORCE_DIRECT_SMS_RELAY")
        bridge.submitIncidentReport(kotahenaReport)
        assertTrue(DeviceHost.settle(20_000) { outcome(bridge)?.getString("channelUsed") == "SMS_RELAY" })
        val sent = synchronized(SmsRelayGatewayStub.outbox) { SmsRelayGatewayStub.outbox.toList() }
        // Every frame goes to the first relay number only.
        assertEquals(setOf("+94719990101"), sent.map { it.destination }.toSet())
        val decoded = EmnetFrameCodec.reassembleAndDecodeP9Frames(sent.map { it.text })
        assertEquals("FL-02" to "LK1103045@6.949,79.864", decoded.code to decoded.placeId)
        val reportId = outcome(bridge)!!.getString("messageId")
        // Until the carrier result arrives, the status names the number being sent to.
        assertEquals("SENDING_SMS(+94719990101)", IncidentReportManager.findReport(ctx, reportId)!!.status)

        // Firing the sent PendingIntent with RESULT_OK plays the carrier's success, which moves
        // the status from SENDING_SMS to SENT_SMS.
        sent.first().sentIntent!!.send(ctx, Activity.RESULT_OK, null)
        assertTrue(DeviceHost.settle(5_000) { IncidentReportManager.findReport(ctx, reportId)!!.status == "SENT_SMS(+94719990101)" })
        SmsRelayGatewayStub.exchange(ctx)
        assertTrue(DeviceHost.settle(5_000) { outcome(bridge)!!.getString("statusText").contains("Verified DMS Receipt") })
        assertEquals("DELIVERED", IncidentReportManager.findReport(ctx, reportId)!!.status)
        assertTrue(DeviceHost.settle(5_000) { state(bridge).getJSONObject("app").getInt("outboxCount") == 0 })
        // The SMS path never posts to the node, so no incident_report is recorded there.
        assertTrue(submissions("incident_report").isEmpty())
    }

    @Test
    fun aFailedCarrierResultMovesTheReportToTheNextRelayAndWithoutSmsPermissionTheComposerOpens() {
        val (activity, bridge) = launch()
        bridge.setTransportTier("FORCE_DIRECT_SMS_RELAY")
        bridge.submitIncidentReport(kotahenaReport)
        assertTrue(DeviceHost.settle(20_000) { outcome(bridge)?.getString("channelUsed") == "SMS_RELAY" })
        val reportId = outcome(bridge)!!.getString("messageId")
        // The outbox is copied and emptied under its lock, so the later search finds only the
        // resend.
        val first = synchronized(SmsRelayGatewayStub.outbox) { SmsRelayGatewayStub.outbox.toList().also { SmsRelayGatewayStub.outbox.clear() } }
        // Failover walks the verified (trusted) list, as the app keeps it after a signed fetch.
        RelayNumbersManager.fetchAndVerifyRelayNumbers(ctx, pinnedPubkey = Node.state().getString("relay_pubkey_hex")).getOrThrow()
        // A carrier error on the first frame's sent intent is what triggers failover: the same
        // frame text must then appear addressed to the second relay number.
        first.first().sentIntent!!.send(ctx, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        assertTrue(DeviceHost.settle(5_000) { SmsRelayGatewayStub.outbox.any { it.destination == "+94719990202" && it.text == first.first().text } })
        assertEquals("SENT_SMS(+94719990202)", IncidentReportManager.findReport(ctx, reportId)!!.status)

        synchronized(SmsRelayGatewayStub.outbox) { SmsRelayGatewayStub.outbox.clear() }
        // Without SEND_SMS the report is handed to the phone's SMS app instead, and nothing is
        // expected in the stub outbox (checked at the end).
        shadowOf(activity.application).denyPermissions(Manifest.permission.SEND_SMS)
        bridge.submitIncidentReport(kotahenaReport)
        assertTrue(DeviceHost.settle(20_000) { outcome(bridge)?.getString("statusText") == "SMS App Opened — Tap Send" })
        val composer = shadowOf(activity.application).nextStartedActivity
        // The composer is addressed to the first relay number again, not to the number reached by
        // the earlier failover.
        assertEquals(Intent.ACTION_SENDTO to "smsto:+94719990101", composer.action to composer.dataString)
        // The sms_body is a single frame that decodes back to the report on its own.
        assertEquals("FL-02", EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(composer.getStringExtra("sms_body")!!)).code)
        assertTrue(SmsRelayGatewayStub.outbox.isEmpty())
    }

    @Test
    fun aReportQueuedOfflineAndCarriedFramesLeaveWhenTheNetworkReturns() {
        val (_, bridge) = launch()
        // Forces pigeon mode for one report, waits until it is held in the outbox, then returns to
        // AUTO_CASCADE so that a later flush, the network callback or the monitor may send it.
        fun queue(note: String) {
            bridge.setTransportTier("FORCE_PIGEON_MODE")
            bridge.submitIncidentReport(kotahenaReport.replace("Lane under water", note))
            assertTrue(DeviceHost.settle(20_000) { outcome(bridge)?.getString("channelUsed") == "PIGEON" && state(bridge).getJSONObject("app").getInt("outboxCount") > 0 })
            bridge.setTransportTier("AUTO_CASCADE")
        }
        fun sentNotes() = submissions("incident_report").map { it.getJSONObject("payload").getString("description") }

        // Going offline first means the flush below cannot deliver anything.
        DeviceHost.setOnline(false)
        queue("first")
        // A frame from another device; encodeBurstWithParity returns data and parity frames, and
        // first() keeps one.
        val carried = EmnetFrameCodec.encodeBurstWithParity(P9Message(msgType = 1, deviceId = 77, counter = 9, code = "FL-01", note = "from a peer")).first()
        assertTrue(PigeonRelayManager.ingestPigeon(PigeonEnvelope.create(carried), "peer-7", ctx) is IngestResult.Accepted)
        bridge.flushOutbox()
        // Without a condition, settle is a plain 2-second wait, and its result is ignored.
        DeviceHost.settle(2_000)
        assertTrue(sentNotes().isEmpty() && submissions("pigeon_frame").isEmpty())

        DeviceHost.setOnline(true) // the network callback
        // Coming back online alone must send both the queued report and the carried frame, the
        // frame as its own pigeon_frame submission.
        assertTrue(DeviceHost.settle(20_000) { sentNotes() == listOf("first") && submissions("pigeon_frame").size == 1 })
        // The carried frame is forwarded as the same text.
        assertEquals(carried, submissions("pigeon_frame").single().getJSONObject("payload").getString("encoded_frame"))
        assertTrue(DeviceHost.settle(5_000) { state(bridge).getJSONObject("app").let { it.getInt("outboxCount") == 0 && it.getInt("pigeonCount") == 0 } })

        queue("second")
        // Advances the main looper clock by 15 seconds so the periodic monitor runs; no flush is
        // called for this report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) // the 15-second monitor
        assertTrue(DeviceHost.settle(20_000) { sentNotes() == listOf("first", "second") })

        queue("third")
        // The third path: an explicit flush while online.
        bridge.flushOutbox()
        assertTrue(DeviceHost.settle(20_000) { sentNotes() == listOf("first", "second", "third") })
    }

    @Test
    fun emnetContextPullAsksBySmsAndTheRelayAnswerSetsPlaceAndWeather() {
        val (_, bridge) = launch()
        // Offline, so the context pull has to go by SMS.
        DeviceHost.setOnline(false)
        bridge.triggerEmnetPull()
        assertTrue(DeviceHost.settle(10_000) { SmsRelayGatewayStub.outbox.isNotEmpty() })
        val pull = EmnetFrameCodec.reassembleAndDecodeP9Frames(SmsRelayGatewayStub.outbox.map { it.text })
        // The pull frame is expected to carry msgType 9 and the position fields.
        assertEquals(listOf(9, 694940, 7986390), listOf(pull.msgType, pull.latE5, pull.lonE5))

        // exchange returns the relay's reply texts, which decode as msgType 10 naming the GN
        // pcode.
        val answer = EmnetFrameCodec.reassembleAndDecodeP9Frames(SmsRelayGatewayStub.exchange(ctx))
        assertEquals(10 to "LK1103045", answer.msgType to answer.gnPcode)
        assertTrue(DeviceHost.settle(10_000) { state(bridge).getJSONObject("app").optString("offlineRelativeTime") == "Updated via EMNet Coded Sync" })
        assertEquals("LK1103045", state(bridge).getJSONObject("place").getString("gnPcode"))
        // The state's tempC is compared with the decoded value cut to an integer by toInt.
        assertEquals(answer.tempC.toInt(), state(bridge).getJSONObject("weather").getInt("tempC"))
        assertEquals(2, state(bridge).getJSONObject("app").getInt("emnetRelayCount"))
    }

    @Test
    fun transportTierDecidesHowTheNextReportLeavesAndSurvivesARestart() {
        // The controller is kept so that this activity can be destroyed before the relaunch at the
        // end.
        val controller = DeviceHost.launch()
        var bridge = DeviceHost.bridge(controller.get())
        assertTrue(DeviceHost.settle(20_000) { state(bridge).getJSONObject("app").getInt("emnetRelayCount") > 0 })
        var last = ""
        val channels = listOf("FORCE_DATA_HX_SWARM", "FORCE_DIRECT_SMS_RELAY", "FORCE_PIGEON_MODE").map { tier ->
            bridge.setTransportTier(tier)
            bridge.submitIncidentReport(kotahenaReport)
            // outcome holds only the latest report, so each step waits for its JSON text to differ
            // from the previous one; otherwise it could read the earlier channel.
            assertTrue(DeviceHost.settle(30_000) { outcome(bridge)?.toString().let { it != null && it != last } })
            last = outcome(bridge).toString()
            outcome(bridge)!!.getString("channelUsed")
        }
        assertEquals(listOf("DATA", "SMS_RELAY", "PIGEON"), channels)
        // One node submission comes from the DATA report, and the two outbox entries are the SMS
        // report's burst; the pigeon report adds neither.
        assertEquals(1 to 2, submissions("incident_report").size to SmsRelayGatewayStub.outbox.size)
        // In AUTO without a data network the report goes by SMS relay at once, not after the data window.
        DeviceHost.setOnline(false)
        bridge.setTransportTier("AUTO_CASCADE")
        bridge.submitIncidentReport(kotahenaReport)
        assertTrue(DeviceHost.settle(20_000) { outcome(bridge)?.toString() != last && outcome(bridge)!!.getString("channelUsed") == "SMS_RELAY" })
        bridge.setTransportTier("FORCE_PIGEON_MODE")

        controller.pause().stop().destroy()
        // The in-memory tier is set back to AUTO, so the relaunched activity can only show
        // FORCE_PIGEON_MODE by reading it from storage.
        SwarmNodeRouter.transportTier = SwarmNodeRouter.TransportTier.AUTO_CASCADE // what a new process holds
        bridge = DeviceHost.bridge(DeviceHost.launch().get())
        assertEquals("FORCE_PIGEON_MODE", state(bridge).getJSONObject("app").getString("transportTier"))
    }

    @Test
    fun relayNumbersAreStoredEncryptedOnlyUnderTheKeyThatSignedThem() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        RelayNumbersManager.clearInMemoryState()
        // Without a pinned public key, the fetch returns a failed Result holding
        // SecurityException, and no numbers are kept.
        val refused = RelayNumbersManager.fetchAndVerifyRelayNumbers(ctx)
        assertTrue(refused.exceptionOrNull() is SecurityException)
        assertEquals(emptyList<String>(), RelayNumbersManager.getTrustedRelayNumbers(ctx))

        val stored = RelayNumbersManager.fetchAndVerifyRelayNumbers(ctx, pinnedPubkey = Node.state().getString("relay_pubkey_hex"))
        assertEquals(listOf("+94719990101", "+94719990202"), stored.getOrThrow().numbers.map { it.number })
        // Joins every raw value in the prefs file, and the assert below prints them if a number's
        // digits appear in plain text.
        val prefs = ctx.getSharedPreferences("sldms_relay_numbers_secure_prefs", 0).all.values.joinToString()
        assertFalse(prefs, prefs.contains("94719990101"))
        // Dropping the in-memory state forces the next read to come from the encrypted prefs.
        RelayNumbersManager.clearInMemoryState()
        assertEquals(listOf("+94719990101", "+94719990202"), RelayNumbersManager.getTrustedRelayNumbers(ctx))
    }

    @Test
    fun anIncidentBurstDecodesBackToItsFieldsAndBrokenFramesAreRefused() {
        val draft = IncidentReportDraft(
            category = "FL", severity = "CRITICAL", description = "Lane under water", gnPcode = "LK1103045", situationCode = "FL-02",
            peopleAffected = 7, modifiers = mapOf("M1" to "Cut, no detour"), impactCounts = mapOf("affected" to 7, "trapped" to 2),
        )
        // The frames are built for position 6.949, 79.864, which reappears in the decoded placeId.
        val frames = TransportCascade.buildIncidentSmsFrames(draft, 6.949, 79.864)
        // Every frame starts with "SD" and fits within one 160-character SMS.
        assertTrue(frames.all { it.startsWith("SD") && it.length <= 160 })
        val msg = EmnetFrameCodec.reassembleAndDecodeP9Frames(frames)
        // Nine decoded fields are joined into one string, so a single assert checks them in order,
        // including the counts 7 and 2 from the draft.
        assertEquals("1|66|FL-02|LK1103045@6.949,79.864|2|1|7|2|Lane under water",
            with(msg) { listOf(msgType, wireCode, code, placeId, accessMod, urgencyMod, affectedCnt, trappedCnt, note).joinToString("|") })
        // One frame alone is the whole message (k = 1), and so is its parity frame.
        assertEquals(msg.toString(), EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(frames[0])).toString())
        assertEquals(msg.toString(), EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(frames[1])).toString())

        // A corrupted frame fails its CRC; the burst still decodes from its parity frame.
        val broken = frames[0].substring(0, 20) + (if (frames[0][20] == 'A') 'B' else 'A') + frames[0].substring(21)
        assertFalse(EmnetFrameCodec.parseP9Fragment(broken).crcValid)
        assertTrue(runCatching { EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(broken)) }.isFailure)
        assertEquals(msg.toString(), EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(broken, frames[1])).toString())

        // A long message needs k fragments; fewer than k throw.
        val long = EmnetFrameCodec.encodeBurstWithParity(msg.copy(note = "x".repeat(200)))
        assertTrue(long.size >= 3)
        // Dropping two frames leaves fewer than k, so decoding throws.
        assertTrue(runCatching { EmnetFrameCodec.reassembleAndDecodeP9Frames(long.take(long.size - 2)) }.isFailure)
        // Dropping only the first frame still decodes, because the parity frame covers one loss.
        assertEquals("x".repeat(200), EmnetFrameCodec.reassembleAndDecodeP9Frames(long.drop(1)).note)
    }
}
