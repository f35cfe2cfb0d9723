/*
 * Runs the whole app from one activity. It keeps location, public context, pinned places, shelters
 * and the report outbox in step, and shows them either through a web shell or through native
 * screens that are swapped into one container. Context arrives from network fetches, SMS
 * acknowledgements and an offline place resolver. Each of these paths writes the repositories,
 * reruns the hazard check and redraws only when computeContextSignature changes. A 15-second
 * handler loop, a network callback and the SMS status receiver flush queued reports and refresh
 * data on worker threads, then hand results back with runOnUiThread. Once the web shell is
 * mounted, navigateTo stops building native views, and every change reaches the page through
 * pushSpatialState.
 */
package lk.gov.dmc.sldms.mobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.util.Locale
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.CascadeChannel
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.LocationProvider
import lk.gov.dmc.sldms.mobile.core.LocationState
import lk.gov.dmc.sldms.mobile.core.PhotoAttachmentHelper
import lk.gov.dmc.sldms.mobile.core.SimSelectionHelper
import lk.gov.dmc.sldms.mobile.core.TransmissionResult
import lk.gov.dmc.sldms.mobile.core.TransportCascade
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.ContextRepository
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.ReportRepository
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.data.ShelterRepository
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot
import lk.gov.dmc.sldms.mobile.ui.AccountScreen
import lk.gov.dmc.sldms.mobile.ui.AidScreen
import lk.gov.dmc.sldms.mobile.ui.FieldModeScreen
import lk.gov.dmc.sldms.mobile.ui.HazardTrendDetailScreen
import lk.gov.dmc.sldms.mobile.ui.HomeScreen
import lk.gov.dmc.sldms.mobile.ui.OnboardingScreen
import lk.gov.dmc.sldms.mobile.ui.PinLocationScreen
import lk.gov.dmc.sldms.mobile.ui.ReportWizard
import lk.gov.dmc.sldms.mobile.ui.SevenDayForecastScreen
import lk.gov.dmc.sldms.mobile.ui.SheltersScreen
import lk.gov.dmc.sldms.mobile.ui.SignInScreen
import lk.gov.dmc.sldms.mobile.ui.WeatherDetailScreen
import lk.gov.dmc.sldms.mobile.ui.WeatherScreen
import lk.gov.dmc.sldms.mobile.widgets.TightLineBreakFormatter

class MainActivity : Activity() {

    // ================= Navigation State =================
    enum class NavTab { HOME, WEATHER, SHELTERS, REPORT, AID, ACCOUNT, FIELD_MODE }
    /**
     * Full-screen panels drawn over a tab. While one is open, most background refreshes skip
     * re-navigation so that the panel is not replaced underneath the user.
     */
    enum class OverlayScreen { NONE, PIN_LOCATION, ONBOARDING, SIGN_IN, WEATHER_DETAIL, HAZARD_TREND_DETAIL, SEVEN_DAY_FORECAST }

    // Navigation state
    var activeTab: NavTab = NavTab.HOME
        private set
    /**
     * Public so that screens can read it. navigateTo always resets it to NONE, and each
     * show*Screen method sets its own value before it clears the container.
     */
    var activeOverlay = OverlayScreen.NONE

    /**
     * Always held in upper case ("EN", "SI" or "TA" when set by the language buttons). It is
     * lowercased before it is handed to the theme and profile managers and to the web snapshot.
     */
    private var activeLang = "EN"

    // ================= Location =================
    lateinit var locationProvider: LocationProvider

    /**
     * Latest fix from the location listener, onResume or a forced refresh. It is null until the
     * first fix arrives, and callers then fall back to the cached place coordinates or to 0.0.
     */
    private var currentFix: LocationFix? = null

    // ================= Repositories =================
    val contextRepo = ContextRepository()
    val pinnedRepo = PinnedPlacesRepository()
    val shelterRepo = ShelterRepository()
    val reportRepo = ReportRepository()
    /**
     * Built on first use, because it needs the activity as a context and the already constructed
     * reportRepo. Later calls from any thread reuse the same instance.
     */
    val transportCascade: TransportCascade by lazy {
        TransportCascade(this, reportRepo = reportRepo)
    }

    // ================= Background Threads & State =================
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Hazard notification key mapped to the epoch second it was first notified. It is persisted in
     * preferences, entries older than 24 hours are dropped, and the map is capped at 250 entries,
     * so each hazard notifies at most once a day.
     */
    private val notifiedHazardKeys = mutableMapOf<String, Long>()
    /**
     * Slot key mapped to the wall-clock millisecond of its last system notification. It enforces a
     * gap of at least 5 seconds between posts for the same slot.
     */
    private val lastSlotNotifyMs = mutableMapOf<String, Long>()
    /**
     * Banner keys the user closed. They are kept only in memory and are passed as the exclusion
     * set when the banner candidate is chosen, so a dismissed hazard stays hidden for this
     * activity instance only.
     */
    private val dismissedBannerKeys = mutableSetOf<String>()
    /**
     * Position used for the last context fetch. The location listener refetches when the device
     * has moved at least 0.2 km from it, and onResume refetches at GPS_REFETCH_DISTANCE_KM (0.25
     * km).
     */
    private var lastContextFetchFix: LocationFix? = null
    /**
     * Epoch seconds of the last context fetch. While offline, the location listener retries once
     * at least 20 seconds have passed since this time.
     */
    private var lastContextFetchEpochSec: Long = 0L
    /**
     * Signature of the context that was last drawn natively. Redraws happen only when a fresh
     * signature differs from it, and setting it to null forces the next check to redraw.
     */
    private var lastRenderedContextSignature: String? = null

    /**
     * Starts as true and is re-anchored in onCreate before the network callback is registered.
     * onAvailable acts only on a change from false to true, so the first callback after launch
     * does not count as a restore.
     */
    @Volatile private var wasNetworkConnected = true

    /** Time of the last network-restore handling, in milliseconds. */
    @Volatile private var lastNetworkRestoreMs: Long = 0L

    /** Time of the last pinned-place refresh, in milliseconds. */
    @Volatile private var lastPinRefreshEpochMs: Long = 0L

    /**
     * Kept so that onDestroy can unregister the same callback object that was registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Guards against registering the receiver twice and against unregistering it when registration
     * failed inside runCatching.
     */
    private var smsStatusReceiverRegistered = false
    // Re-fetch only when GPS drift exceeds this.
    private val GPS_REFETCH_DISTANCE_KM = 0.25

    // ─── Views ────────────────────────────────────────────────────────────────
    private lateinit var contentContainer: FrameLayout
    private lateinit var tvAppTitle: TextView
    private lateinit var tvAppSubtitle: TextView
    private lateinit var tvNetStatus: TextView
    private lateinit var tvGpsPill: TextView
    private lateinit var btnLangEn: Button
    private lateinit var btnLangSi: Button
    private lateinit var btnLangTa: Button
    private lateinit var btnHeaderHotline: Button

    private lateinit var alertBannerStrip: LinearLayout
    private lateinit var tvAlertBannerText: TextView
    private lateinit var btnAlertBannerDismiss: TextView
    private lateinit var navAlerts: Button
    private lateinit var navHotlines: Button
    private lateinit var navShelters: Button
    private lateinit var navReport: Button
    private lateinit var navIdentity: Button
    private lateinit var bottomNav: LinearLayout

    // Status tracking
    private var activeBannerKey: String? = null
    /**
     * Shared by the hazard banner and the app-update banner. The keyboard guard shows the strip
     * again only when this text is not blank.
     */
    private var activeBannerText: String? = null
    /**
     * Updated only by the global layout listener. Screen code reads it so that it does not show
     * the bottom navigation or the banner over an open keyboard.
     */
    private var isKeyboardVisible = false

    // WebView Spatial Shell
    private var spatialWebShell: SpatialGlassWebShell? = null
    /**
     * Latest report and aid results for the web page. They are written from submission threads,
     * which is why they are volatile, and are read whenever a snapshot is built.
     */
    @Volatile private var webLastReportOutcome: TransmissionResult? = null
    @Volatile private var webLastAidOutcome: TransmissionResult? = null
    @Volatile private var webToastMessage: String? = null
    /**
     * Internal so that the retry progress handlers can write it while a cascade runs. Submission
     * code resets it to null once a report finishes or fails.
     */
    @Volatile internal var webRetryProgressText: String? = null
    /** In-memory photos chosen from the WebView (at most 5, 5 MiB in total). */
    private val webAttachedPhotos = mutableListOf<ByteArray>()

    // Live screen instances that receive transmission updates
    internal var reportWizardInstance: ReportWizard? = null
    /**
     * Kept together with reportWizardInstance across tab switches, so each screen keeps its draft
     * and still receives SMS results and new fixes while another tab is shown.
     */
    internal var aidScreenInstance: AidScreen? = null

    /**
     * Stored so that onDestroy can remove the exact listener instance it added.
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    // Receives sent/delivered broadcasts for report SMS messages
    private val smsStatusReceiver = object : BroadcastReceiver() {
        // resultCode is the result the SMS framework sets on the broadcast. Activity.RESULT_OK
        // means the message was sent or delivered, and any other value is a failure code.
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            // These extras come from the PendingIntents that the send path attaches. Any of them
            // may be missing, so each is handled as nullable.
            val reportId = intent.getStringExtra("extra_report_id")
            val relayNumber = intent.getStringExtra("extra_relay_number")
            val smsBody = intent.getStringExtra("extra_sms_body")
            // "Sent" broadcast: the dispatch manager records the result whenever a report id is
            // present, and the wizard is told about success or failure in either case.
            if (action == "lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_SENT") {
                if (!reportId.isNullOrBlank()) {
                    // smsBodyOverride passes along the exact text that went out, so the dispatch
                    // manager records the body that was actually sent.
                    EmergencyDispatchManager.handleSmsSentResult(this@MainActivity, reportId, resultCode, smsBodyOverride = smsBody)
                }
                // On success the wizard gets a positive result that carries the relay number and
                // the body.
                if (resultCode == Activity.RESULT_OK) {
                    reportWizardInstance?.onCarrierSmsResult(reportId, true, relayNumber, smsBody)
                } else {
                    // Turns the numeric failure code into readable text for the wizard. For
                    // example, resultCode 4 becomes "No cellular service", and an unlisted code 7
                    // becomes "Code 7".
                    val errCode = when (resultCode) {
                        1 -> "Generic radio failure / Dual-SIM unset"
                        2 -> "Cellular radio off"
                        3 -> "Null PDU"
                        4 -> "No cellular service"
                        else -> "Code $resultCode"
                    }
                    reportWizardInstance?.onCarrierSmsResult(reportId, false, relayNumber, smsBody, errCode)
                }
            } else if (action == "lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_DELIVERED") {
                // "Delivered" broadcast: the dispatch manager always records it. Only a RESULT_OK
                // delivery marks the draft as delivered through the SMS relay channel.
                if (!reportId.isNullOrBlank()) {
                    EmergencyDispatchManager.handleSmsDeliveredResult(this@MainActivity, reportId, resultCode)
                    // The relay has the report: its draft leaves the outbox, so a flush does not resend it.
                    if (resultCode == Activity.RESULT_OK) reportRepo.markDelivered(reportId, CascadeChannel.SMS_RELAY.name)
                }
                // A failed delivery report does not reach the wizard. Only a confirmed delivery is
                // reported as a success.
                if (resultCode == Activity.RESULT_OK) {
                    reportWizardInstance?.onCarrierSmsResult(reportId, true, relayNumber, smsBody)
                }
            }
            // Runs for both actions, so the web page sees every change in send or delivery state.
            pushSpatialState()
        }
    }

    // Applies context updates from SMS acknowledgements and refreshes the UI
    private val smsAckListener: (SwarmNodeRouter.DmsSmsAckRecord) -> Unit = { ackRec ->
        val raw = ackRec.ackMessage
        if (ackRec.sentData.startsWith("SD:CTX_SYNC") ||
            ackRec.sentData.startsWith("SLDMS1|ACK|CTX|", ignoreCase = true)
        ) {
            // A "SD:CTX_SYNC" acknowledgement reuses the context the manager already holds. The
            // "SLDMS1|ACK|CTX|" form is parsed from the raw reply, which may also update pinned
            // places.
            val updated = if (ackRec.sentData.startsWith("SD:CTX_SYNC")) {
                PublicContextManager.currentContext
            } else {
                PublicContextManager.applyEmnetSmsContextAck(raw, pinnedRepo, this@MainActivity)
            }
            // A null result means the reply could not be applied, and the repositories are then
            // left untouched.
            if (updated != null) {
                val fix = currentFix
                // A missing fix becomes 0.0, 0.0. The coordinates are only passed into the domain
                // conversion.
                val domainCtx = PublicContextManager.toDomainContext(
                    updated, fix?.latitude ?: 0.0, fix?.longitude ?: 0.0
                )
                // This part runs on the thread that delivered the acknowledgement, so the
                // repositories are written before the UI work below is queued.
                contextRepo.updateContext(domainCtx)
                shelterRepo.syncAuthoritativeShelters(domainCtx.shelters, PublicContextManager.isOffline, this@MainActivity)
            }
        }
        runOnUiThread {
            // Acknowledgements of incident frames (the SD:RECEIPT, SD1# and SLDMS1|INC| prefixes)
            // count as a verified DMS receipt for the open report.
            if (ackRec.sentData.startsWith("SD:RECEIPT") ||
                ackRec.sentData.startsWith("SD1#") ||
                ackRec.sentData.startsWith("SLDMS1|INC|")
            ) {
                // The outcome goes both to the web fields and to the native wizard, so either
                // surface shows the confirmed SMS delivery.
                val okRes = TransmissionResult(
                    true, CascadeChannel.SMS_RELAY, statusText = "Sent by SMS \u00b7 Verified DMS Receipt"
                )
                webLastReportOutcome = okRes
                reportWizardInstance?.updateTransmissionOutcome(okRes)
            }
            // Runs for every acknowledgement, context or not, so the banner and notifications
            // follow whatever the context holds now.
            checkAndNotifyHazards()
            updateStatusStrip()
            if (activeOverlay == OverlayScreen.NONE &&
                (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER || activeTab == NavTab.SHELTERS)
            ) {
                // Clearing the signature forces a redraw even when the new context has the same
                // signature, so the context tabs always repaint after an acknowledgement.
                lastRenderedContextSignature = null
                navigateTo(activeTab)
            }
            pushSpatialState()
        }
    }

    // Every 15 seconds while online: refresh context, pinned places and flush queued reports
    private val realTimeMonitorRunnable = object : Runnable {
        // The loop runs only while a network is connected. Offline passes do nothing but schedule
        // the next run.
        override fun run() {
            if (EmergencyDispatchManager.isNetworkConnected(this@MainActivity)) {
                // Asks for an immediate fix when the permission is held. If none is available, it
                // keeps the last known fix.
                val fix = if (this@MainActivity::locationProvider.isInitialized && locationProvider.hasLocationPermission()) {
                    locationProvider.refreshNow() ?: currentFix
                } else {
                    currentFix
                }
                // With no fix at all, the context fetch is skipped, but pinned places and the
                // outbox flush still go ahead.
                if (fix != null) {
                    currentFix = fix
                    lastContextFetchFix = fix
                    lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                    // The fetch is made with coordinates rounded to 6 decimal places.
                    val (lat, lon) = fix.rounded(6)
                    PublicContextManager.fetchContext(lat, lon, applicationContext)
                }
                // Not forced, so the 12-second throttle in refreshAllPinnedPlacesOnline applies.
                // In practice each 15-second pass goes through.
                refreshAllPinnedPlacesOnline()
                // The flush runs on its own thread because it may block on network I/O. The toast
                // and the wizard update go back to the UI thread only when at least one report was
                // sent.
                Thread {
                    val flushed = transportCascade.flushPendingReports()
                    if (flushed > 0) {
                        runOnUiThread {
                            reportWizardInstance?.updateTransmissionOutcome(
                                TransmissionResult(true, CascadeChannel.DATA, statusText = "Sent")
                            )
                            Toast.makeText(
                                this@MainActivity,
                                "\u2713 Dispatched $flushed queued emergency report(s)",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }.start()
            }
            // Re-posting at the end keeps the 15-second cycle alive whether or not the network was
            // up. onDestroy removes the pending callback.
            mainHandler.postDelayed(this, 15_000L)
        }
    }

    /**
     * 24 × 3600 = 86,400 seconds, the same window the dedup code writes out as 24L * 60L * 60L.
     */
    private companion object {
        // TTL for hazard notification debounce (24 hours).
        const val HAZARD_NOTIF_TTL_SEC = 24 * 3600L
    }

    /**
     * Great-circle distance in kilometres between two fixes, delegated to PublicContextManager. It
     * drives the refetch distance checks.
     */
    private fun haversineKm(a: LocationFix, b: LocationFix): Double =
        PublicContextManager.haversineDistanceKm(a.latitude, a.longitude, b.latitude, b.longitude)

    /**
     * Order matters here. Geo units, theme and swarm nodes load first, views are bound before any
     * listener can touch them, and persisted pins, shelters and dedup keys are restored before
     * location or network callbacks can arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialised first, because pin centroid lookups and the offline resolver need the
        // administrative units.
        GeoUnitsRepository.initialize(this)

        // The theme manager must be ready before activeLang is read from its stored language.
        StitchThemeManager.init(this)
        // Load persisted swarm relay nodes
        SwarmNodeRouter.loadPersistedKnownNodes(this)
        // The stored language is upper-cased to match the "EN"/"SI"/"TA" values that this class
        // compares against.
        activeLang = StitchThemeManager.currentLang.uppercase()

        // initViews must run before setupListeners and the keyboard guard, because both use the
        // lateinit views.
        initViews()
        setupListeners()
        setupKeyboardVisibilityGuard()
        // Registered before anything can send a report SMS, so no sent or delivered broadcast is
        // missed.
        registerSmsSentStatusReceiver()

        // Restore persisted session state (pinned places, shelter reports, notified events)
        pinnedRepo.loadFromPreferences(this)
        // Push the citizen profile whenever pins change
        pinnedRepo.onPinsMutated = {
            CitizenProfileSyncManager.pushProfileAsync(pinnedRepo, activeLang.lowercase(), this@MainActivity)
        }
        // Shelters and dedup keys are restored before the first hazard check, so hazards seen in
        // the last 24 hours do not notify again.
        shelterRepo.loadFromPreferences(this)
        // Loads hazard keys younger than 24 hours from preferences.
        loadNotifiedHazardKeys()

        // Anchor the online/offline transition state before any callbacks fire
        wasNetworkConnected = EmergencyDispatchManager.isNetworkConnected(this)

        // Wire SMS ACK listener
        synchronized(SwarmNodeRouter) {
            // The same listener instance is added only once. The lock matches the one onDestroy
            // takes when it removes the listener.
            if (!SwarmNodeRouter.ackListeners.contains(smsAckListener)) {
                SwarmNodeRouter.ackListeners.add(smsAckListener)
            }
        }

        // Registers the context listener and starts GPS, which may raise the permission dialog.
        initLocation()

        // Background swarm directory discovery and bootstrap
        Thread {
            // Network discovery runs off the main thread. A state push afterwards lets the page
            // pick up data the bootstrap brought in.
            SwarmNodeRouter.discoverDirectoryFromSeeds(applicationContext)
            SwarmNodeRouter.fetchBootstrap(applicationContext)
            // The page sees the bootstrap's incidents only with the next state push.
            runOnUiThread { pushSpatialState() }
        }.start()

        // Registered after wasNetworkConnected has been anchored, so the first onAvailable on an
        // already connected device is ignored.
        registerNetworkCallback()

        // Immediate pin refresh on launch
        refreshAllPinnedPlacesOnline(force = true)

        // Start the real-time monitor
        mainHandler.postDelayed(realTimeMonitorRunnable, 15_000)

        // Restores the auth session, then either handles the launch intent or opens HOME.
        checkOnboardingAndLaunch()

        // Pulls the remote profile. A language it carries may override activeLang.
        syncSignedInCitizenProfile()

        // Not forced, so a recent check may be throttled and no dialog is shown.
        runAppUpdateCheck(force = false)

        // Mounted last. If it succeeds, the native layout is hidden and navigateTo only pushes
        // state from then on.
        mountSpatialGlassShell()
    }

    /**
     * Runs for configuration changes the activity handles itself, such as switching night mode,
     * and recolours the bars without recreating the activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sync the night-mode flag and redraw the system bars.
        StitchThemeManager.updateSystemNightFromContext(this)
        applySystemBarAppearance()
        pushSpatialState()
    }

    // Hides the banner and bottom navigation while the soft keyboard is open
    private fun setupKeyboardVisibilityGuard() {
        // Watches layout passes and treats the soft keyboard as open when the hidden part of the
        // screen is more than 16% of its height. For example, with a 2400 px screen and a visible
        // frame bottom of 1500, the hidden 900 px exceeds 384 px, so the keyboard counts as open.
        val rootView = window?.decorView ?: return
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.rootView?.height ?: rootView.height
            // A zero height means layout has not happened yet, so this pass is skipped.
            if (screenHeight <= 0) return@OnGlobalLayoutListener

            // The part of the screen below the visible window frame, which is mostly the keyboard,
            // plus any navigation bar inset.
            val keypadHeight = screenHeight - r.bottom
            // The 16% margin keeps a navigation bar alone from counting as a keyboard.
            val nowOpen = keypadHeight > screenHeight * 0.16
            if (nowOpen != isKeyboardVisible) {
                isKeyboardVisible = nowOpen
                if (nowOpen) {
                    alertBannerStrip.visibility = View.GONE
                    bottomNav.visibility = View.GONE
                } else {
                    // On close, the banner comes back only when there is banner text to show.
                    if (!activeBannerText.isNullOrBlank()) alertBannerStrip.visibility = View.VISIBLE
                    // Bottom navigation stays hidden on overlays and in Field Mode, where other
                    // code hides it on purpose.
                    if (activeOverlay == OverlayScreen.NONE && activeTab != NavTab.FIELD_MODE) {
                        bottomNav.visibility = View.VISIBLE
                    }
                }
            }
        }
        globalLayoutListener = listener
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun registerSmsSentStatusReceiver() {
        // A second call is ignored, so the receiver is never registered twice.
        if (smsStatusReceiverRegistered) return
        // Any exception while registering is swallowed, and the flag then stays false so onDestroy
        // does not try to unregister.
        runCatching {
            val filter = IntentFilter().apply {
                addAction("lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_SENT")
                addAction("lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_DELIVERED")
            }
            // Use RECEIVER_NOT_EXPORTED so the broadcast stays internal; before API 33 only a
            // sender holding the app's signature permission (the app's own PendingIntents) reaches it.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(smsStatusReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(smsStatusReceiver, filter, "lk.gov.dmc.sldms.mobile.permission.REPORT_SMS_STATUS", null)
            }
            // Set only after registerReceiver returns without throwing.
            smsStatusReceiverRegistered = true
        }
    }

    /**
     * Builds one string from every value a native context screen draws, so callers can compare it
     * with lastRenderedContextSignature and redraw only when something visible changed. Sections
     * are joined with "|". For example, "Kandy|LK..|7.2906,80.6337|a1,a2|true|...|EN" changes
     * whenever an alert id, a gauge, the weather, the shelter count, the offline flag, a pin or
     * the language changes.
     */
    private fun computeContextSignature(): String {
        val ctx = contextRepo.getCachedContext()
        val placeDisp = ctx?.place?.displayName ?: "none"
        val gnPcode = ctx?.place?.gnPcode ?: "none"
        // A place latitude of exactly 0.0 counts as unknown and falls back to the current fix,
        // then to 0.0.
        val uLat = ctx?.place?.latitude?.takeIf { it != 0.0 } ?: currentFix?.latitude ?: 0.0
        val uLon = ctx?.place?.longitude?.takeIf { it != 0.0 } ?: currentFix?.longitude ?: 0.0
        val coords = String.format(Locale.US, "%.4f,%.4f", uLat, uLon)

        // Only alert ids are included, so an alert whose text changes under the same id does not
        // trigger a redraw.
        val alertIds = ctx?.alerts?.joinToString(",") { it.id } ?: "none"
        val atRisk = ctx?.floodExposure?.atRisk ?: false
        // Each gauge is flattened by GaugeSignatureFormatter, so a gauge change shows up in the
        // signature.
        val gaugesSig = ctx?.gauges?.joinToString(",", transform = GaugeSignatureFormatter) ?: "none"
        val wxSig = ctx?.weather?.let { w ->
            "" + w.tempC + ":" + w.rain24hMm + ":" + w.windKmh + ":" + w.humidityPct + ":" + w.conditionEn + ":" + w.daily.size
        } ?: "none"

        // The count comes from the context's shelters when there are any. Otherwise it is the
        // number of persisted shelters within 25 km of the coordinates above.
        val shelterCount = ctx?.shelters?.takeIf { it.isNotEmpty() }?.size
            ?: shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0).size
        val verifiedCount = ctx?.verifiedIncidents?.size ?: 0

        // Offline state and last-updated time are part of the signature.
        val offline = PublicContextManager.isOffline
        val relTime = PublicContextManager.offlineRelativeTime ?: ""

        // Include pinned places so their updates change the signature.
        val pinsSig = pinnedRepo.getPinnedPlaces().joinToString(";", transform = PinSignatureFormatter)

        // The active language is the last field, so switching language alone also changes the
        // signature.
        return "" + placeDisp + "|" + gnPcode + "|" + coords + "|" + alertIds + "|" + atRisk + "|" + gaugesSig + "|" + wxSig + "|" + shelterCount + "|" + verifiedCount + "|" + offline + "|" + relTime + "|" + pinsSig + "|" + activeLang
    }

    /**
     * Refreshes the context of one pinned place. A missing id returns without doing anything.
     * Unlike the bulk refresh, it is not throttled and it redraws without comparing signatures.
     */
    fun refreshSinglePinnedPlace(pinId: String) {
        val pins = pinnedRepo.getPinnedPlaces()
        // Unknown pin ids are ignored.
        val pin = pins.firstOrNull { it.id == pinId } ?: return

        // Fall back to the GN centroid when the pin has no usable coordinates.
        val gnCentroid = if (pin.latitude == null || pin.longitude == null || pin.latitude == 0.0) {
            GeoUnitsRepository.findGnByPcode(pin.gnPcode)
        } else null

        // Stored coordinates are used when present and non-zero; otherwise the GN centroid is
        // used. Both may still be null when the pcode is unknown, and the fetch then has only the
        // pcode.
        val useLat = pin.latitude?.takeIf { it != 0.0 } ?: gnCentroid?.latitude
        val useLon = pin.longitude?.takeIf { it != 0.0 } ?: gnCentroid?.longitude

        // Only a successful result is applied. Failures leave the pin's stored context as it was.
        PublicContextManager.fetchContextForPinnedPlace(pin.gnPcode, useLat, useLon) { res ->
            res.onSuccess { domainCtx ->
                pinnedRepo.updatePinnedPlaceContext(pin.id, domainCtx, this@MainActivity)
                runOnUiThread {
                    checkAndNotifyHazards()
                    val sig = computeContextSignature()
                    // The signature is stored before the optional redraw, so the next signature
                    // check does not redraw the same state again.
                    lastRenderedContextSignature = sig
                    // Native redraw only with no web shell and no overlay, and only for HOME or
                    // WEATHER, the tabs that list pins.
                    if (activeOverlay == OverlayScreen.NONE && spatialWebShell == null && (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER)) {
                        navigateTo(activeTab)
                    }
                    pushSpatialState()
                }
            }
        }
    }

    /**
     * Fetches fresh context for every pinned place in parallel callbacks. Unforced calls within 12
     * seconds of the last run are skipped. For example, a call 8 seconds after the previous one
     * returns at once unless force is true.
     */
    fun refreshAllPinnedPlacesOnline(force: Boolean = false) {
        val pins = pinnedRepo.getPinnedPlaces()
        // With no pins, the call returns before the throttle timestamp is touched.
        if (pins.isEmpty()) return

        val nowMs = System.currentTimeMillis()
        // force bypasses the throttle. It is used at launch, after adding a pin and on a full
        // refresh.
        if (!force && (nowMs - lastPinRefreshEpochMs) < 12_000L) return
        // The timestamp is set before any fetch starts, so overlapping callers inside the window
        // are skipped even while fetches are still running.
        lastPinRefreshEpochMs = nowMs

        pins.forEach { pin ->
            val gnCentroid = if (pin.latitude == null || pin.longitude == null || pin.latitude == 0.0) {
                GeoUnitsRepository.findGnByPcode(pin.gnPcode)
            } else null

            val useLat = pin.latitude?.takeIf { it != 0.0 } ?: gnCentroid?.latitude
            val useLon = pin.longitude?.takeIf { it != 0.0 } ?: gnCentroid?.longitude

            // Each pin runs the same coordinate fallback as refreshSinglePinnedPlace and writes
            // its own result. Failed pins keep their old context.
            PublicContextManager.fetchContextForPinnedPlace(pin.gnPcode, useLat, useLon) { res ->
                res.onSuccess { domainCtx ->
                    pinnedRepo.updatePinnedPlaceContext(pin.id, domainCtx, this@MainActivity)
                    runOnUiThread {
                        checkAndNotifyHazards()
                        val sig = computeContextSignature()
                        // Because every pin's callback recomputes the signature, only the first
                        // callback that changes visible data redraws. Later callbacks with no
                        // change only push state.
                        if (sig != lastRenderedContextSignature) {
                            lastRenderedContextSignature = sig
                            if (activeOverlay == OverlayScreen.NONE && spatialWebShell == null && (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER)) {
                                navigateTo(activeTab)
                            }
                        }
                        pushSpatialState()
                    }
                }
            }
        }
    }

    /**
     * Reads the persisted dedup lines, each in the form "key|epochSeconds". It keeps only entries
     * younger than 24 hours and replaces the in-memory map. Any failure is swallowed and leaves
     * the map empty.
     */
    private fun loadNotifiedHazardKeys() {
        runCatching {
            val now = System.currentTimeMillis() / 1000L
            val prefs = getSharedPreferences("sldms_hazard_notif_dedup_v1", android.content.Context.MODE_PRIVATE)
            // Nothing is stored yet, so the map stays as it is.
            val raw = prefs.getString("keys_v1", null) ?: return
            synchronized(notifiedHazardKeys) {
                notifiedHazardKeys.clear()
                raw.split("\n").forEach { line ->
                    if (line.isBlank()) return@forEach
                    // The last "|" splits key from time, so keys may themselves contain "|".
                    val idx = line.lastIndexOf('|')
                    // Lines with no separator or with an empty key are skipped.
                    if (idx <= 0) return@forEach
                    val k = line.substring(0, idx)
                    val v = line.substring(idx + 1)
                    val ts = v.toLongOrNull() ?: return@forEach
                    // Keep only the last 24 hours.
                    val ageSec = now - ts
                    // Timestamps in the future (negative age) or 86,400 seconds or older are
                    // dropped. For example, an entry written 3 hours ago has an age of 10,800 and
                    // is kept.
                    if (ageSec in 0 until (24L * 60L * 60L)) {
                        notifiedHazardKeys[k] = ts
                    }
                }
            }
        }
    }

    /**
     * Returns true and records the current time when the key is new or its last record is at least
     * 24 hours old, and returns false otherwise. Callers use the true result as "notify now", so
     * calling it has the side effect of claiming the notification.
     */
    private fun recordNotifiedHazardKey(key: String): Boolean {
        val now = System.currentTimeMillis() / 1000L
        synchronized(notifiedHazardKeys) {
            val existing = notifiedHazardKeys[key]
            // The key is due for notification when it is absent or its previous record has
            // expired.
            if (existing == null || (now - existing) >= (24L * 60L * 60L)) {
                notifiedHazardKeys[key] = now
                // Prune old keys.
                val toRemove = notifiedHazardKeys.filterValues { (now - it) >= (24L * 60L * 60L) }.keys
                // Expired entries for other keys are pruned on each successful record, so the map
                // does not grow with stale keys.
                toRemove.forEach { notifiedHazardKeys.remove(it) }
                // Keep map bounded.
                if (notifiedHazardKeys.size > 250) {
                    // Above 250 entries, the extras are removed in the order HazardEntryComparator
                    // gives. For example, 253 entries means the first 3 sorted entries are
                    // removed.
                    val sorted = notifiedHazardKeys.entries.sortedWith(HazardEntryComparator())
                    // How many entries exceed the 250 cap.
                    val overflow = notifiedHazardKeys.size - 250
                    sorted.take(overflow).map { it.key }.forEach { notifiedHazardKeys.remove(it) }
                }
                // The key was newly recorded, so the caller should notify.
                return true
            }
            return false
        }
    }

    private fun persistNotifiedHazardKeys() {
        runCatching {
            // The entries are snapshotted under the lock, and the preferences write happens
            // outside it.
            val lines = synchronized(notifiedHazardKeys) {
                notifiedHazardKeys.entries.joinToString("\n", transform = NotifiedHazardEntryFormatter)
            }
            val prefs = getSharedPreferences("sldms_hazard_notif_dedup_v1", android.content.Context.MODE_PRIVATE)
            // apply() writes asynchronously. The next loadNotifiedHazardKeys parses these lines
            // back in.
            prefs.edit().putString("keys_v1", lines).apply()
        }
    }

    /**
     * Iterates through current public alerts, fires single-instance system notifications and updates the in-app alert banner.
     */
    private fun checkAndNotifyHazards() {
        // Uses the cached context for the current place together with every pinned place, so the
        // banner and notifications cover the pins as well.
        val cur = contextRepo.getCachedContext()
        val pins = pinnedRepo.getPinnedPlaces()
        
        // 1. Discover all active hazard candidates
        val allActive = PublicContextManager.collectActiveHazardCandidates(cur, pins, emptySet())
        
        // 2. Fire notifications for first-seen hazards exactly once
        val newlyTriggered = allActive.filter { recordNotifiedHazardKey(it.notificationKey) }
        // Persisted only when something new was recorded, so repeated checks with no new hazards
        // do not write preferences.
        if (newlyTriggered.isNotEmpty()) {
            persistNotifiedHazardKeys()
            
            // Group by location slot so each slot gets a single notification
            val groupedBySlot = newlyTriggered.groupBy { it.slotKey }
            // One notification per slot. For example, three new hazards in one slot give one title
            // such as "Flood warning (+2 more)" using the first hazard's body.
            for ((slotKey, items) in groupedBySlot) {
                val first = items.first()
                val title = if (items.size > 1) "${first.title} (+${items.size - 1} more)" else first.title
                postSystemHazardNotification(slotKey, title, first.body)
            }
        }

        // 3. Continuously update top-screen banner with active, non-dismissed warnings
        val visibleCandidates = PublicContextManager.collectActiveHazardCandidates(cur, pins, dismissedBannerKeys)
        // The second collection excludes dismissed banner keys, so a dismissed hazard can still
        // notify but is no longer shown in the strip.
        val topBanner = visibleCandidates.firstOrNull()

        // The banner state fields are set on the main thread, because callers run this method
        // inside runOnUiThread or from UI events.
        if (topBanner != null) {
            activeBannerKey = topBanner.bannerKey
            activeBannerText = topBanner.combinedText
            tvAlertBannerText.text = topBanner.combinedText
            // While the keyboard is open the text is updated but the strip stays hidden, and the
            // keyboard guard shows it again on close.
            if (!isKeyboardVisible) {
                alertBannerStrip.visibility = View.VISIBLE
            }
        } else {
            activeBannerKey = null
            activeBannerText = null
            tvAlertBannerText.text = ""
            alertBannerStrip.visibility = View.GONE
        }
    }

    /**
     * Posts or replaces the system notification for one slot. Calls for the same slot within 5
     * seconds are dropped, and any exception is swallowed so that an alert path cannot crash the
     * activity.
     */
    private fun postSystemHazardNotification(slotKey: String, title: String, body: String) {
        try {
            val nowMs = System.currentTimeMillis()
            // At most one notification per slot every 5 seconds
            synchronized(lastSlotNotifyMs) {
                val prevMs = lastSlotNotifyMs[slotKey] ?: 0L
                // The per-slot time is checked and set in one synchronized step, so two threads
                // cannot both post for the same slot.
                if (nowMs - prevMs < 5000L) {
                    return
                }
                lastSlotNotifyMs[slotKey] = nowMs
            }

            // Without a notification service, the method returns after the 5-second mark has
            // already been taken.
            val nm = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return
            val channelId = "sldms_hazard_alerts_v3"
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val ch = NotificationChannel(channelId, "SL-DMS Real-Time Hazard Alerts", importance)
            // createNotificationChannel is called on every post. Calling it again for an existing
            // channel id does not reset its importance or user settings.
            nm.createNotificationChannel(ch)

            val builder = Notification.Builder(this, channelId)
            // The "LOCAL" slot always uses id 4100. Other slots map to 4200 plus the low 12 bits
            // of their hash, a range of 4200 to 8295, so they never collide with 4100. A slot
            // always gets the same id, so its newer notification replaces the old one.
            val stableId = if (slotKey == "LOCAL") 4100 else 4200 + (slotKey.hashCode() and 0xFFF)
            builder
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
            // With setOnlyAlertOnce, replacing a slot's notification under the same id does not
            // sound again while the old one is still showing.
            nm.notify(stableId, builder.build())
        } catch (e: Throwable) {}
    }

    /**
     * Listens to any network with internet capability. Errors during registration are swallowed
     * and leave networkCallback null.
     */
    private fun registerNetworkCallback() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    val nowMs = System.currentTimeMillis()
                    // A restore counts only after a disconnected state and at least 15 seconds
                    // after the previous restore. For example, a second onAvailable 10 seconds
                    // later is ignored.
                    val shouldHandle = !wasNetworkConnected && (nowMs - lastNetworkRestoreMs >= 15000L)
                    // Set before handling, so further onAvailable calls for other networks during
                    // the same restore do nothing.
                    wasNetworkConnected = true
                    if (shouldHandle) {
                        lastNetworkRestoreMs = nowMs
                        handleNetworkRestored()
                    }
                }
                override fun onLost(network: android.net.Network) {
                    // Re-checked rather than set to false, because another network may still be
                    // connected when this one is lost.
                    wasNetworkConnected = EmergencyDispatchManager.isNetworkConnected(this@MainActivity)
                }
            }
            networkCallback = cb
            // The request filters for the internet capability only, with no transport constraint,
            // so Wi-Fi and mobile both qualify.
            val req = android.net.NetworkRequest.Builder().addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            cm.registerNetworkCallback(req, cb)
        } catch (e: Throwable) {
        }
    }

    /**
     * Runs on a worker thread. It refreshes relay numbers, flushes the outbox, refetches context
     * and pins, then reports on the UI thread. Each step that can throw is wrapped, so a failure
     * in one step does not stop the later ones.
     */
    private fun handleNetworkRestored() {
        val activity = this
        Thread {
            try {
                // Relay numbers are refreshed first, so any SMS fallback used during the flush can
                // rely on an updated list.
                RelayNumbersManager.fetchAndVerifyRelayNumbers(activity)
            } catch (e: Throwable) {}
            var flushed = 0
            // A failed flush leaves the count at 0, and the "Dispatched" toast is then skipped.
            try {
                flushed = activity.transportCascade.flushPendingReports()
            } catch (e: Throwable) {}
            // Prefers the live fix, then the provider's last known fix. The fetch is skipped when
            // neither exists.
            var fix = activity.currentFix ?: if (activity::locationProvider.isInitialized) activity.locationProvider.getLastKnownFix() else null
            if (fix != null) {
                activity.lastContextFetchFix = fix
                activity.lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                val (lat, lon) = fix.rounded(6)
                PublicContextManager.fetchContext(lat, lon, activity.applicationContext)
            }
            activity.refreshAllPinnedPlacesOnline()
            // Copied into a val so that the UI lambda captures a fixed value.
            val i = flushed
            activity.runOnUiThread {
                if (i > 0) {
                    activity.reportWizardInstance?.updateTransmissionOutcome(
                        lk.gov.dmc.sldms.mobile.core.TransmissionResult(
                            true,
                            lk.gov.dmc.sldms.mobile.core.CascadeChannel.DATA,
                            null,
                            "Sent"
                        )
                    )
                    android.widget.Toast.makeText(
                        activity,
                        "✓ Network restored · Dispatched $i queued report(s)",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
                activity.updateStatusStrip()
                // Redraws only on the context tabs with no overlay, and only when the signature
                // changed.
                if (activity.activeOverlay == OverlayScreen.NONE &&
                    (activity.activeTab == NavTab.HOME || activity.activeTab == NavTab.WEATHER || activity.activeTab == NavTab.SHELTERS)
                ) {
                    val sig = activity.computeContextSignature()
                    if (sig != activity.lastRenderedContextSignature) {
                        activity.lastRenderedContextSignature = sig
                        activity.navigateTo(activity.activeTab)
                    }
                }
            }
        }.start()
    }

    /**
     * Asks for a context update over the coded SMS channel. When a SIM has to be chosen first, the
     * send waits until the selection prompt completes.
     */
    fun triggerEmnetContextPull() {
        val dispatchPull = {
            val fix = currentFix ?: if (::locationProvider.isInitialized) locationProvider.getLastKnownFix() else null
            val pins = pinnedRepo.getPinnedPlaces().map { it.gnPcode }
            val (sent, frame) = PublicContextManager.requestContextViaEmnetSms(
                context = this,
                lat = fix?.latitude,
                lon = fix?.longitude,
                pinnedGnPcodes = pins
            )
            updateStatusStrip()
            val shortCode = if (frame.length > 20) frame.take(18) + "…" else frame
            val msg = if (sent) {
                "📡 Requested critical updates via coded EMNet SMS ($shortCode)"
            } else {
                "Unable to send EMNet SMS — check cellular signal or SMS permission"
            }
            android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
        }

        // When an interactive SIM choice is needed, the pull is wrapped in ContextPullTrigger and
        // runs only through the helper's prompt flow.
        if (lk.gov.dmc.sldms.mobile.core.SimSelectionHelper.needsInteractiveSimPrompt(this)) {
            lk.gov.dmc.sldms.mobile.core.SimSelectionHelper.ensureSimSelectedOrPrompt(this, true, ContextPullTrigger(dispatchPull))
        } else {
            dispatchPull()
        }
    }

    /**
     * Registers the context listener first, then creates and starts the location provider, and
     * finally refreshes relay numbers in the background. The context listener is registered before
     * the provider starts, so no response that a first fix triggers can be missed.
     */
    private fun initLocation() {
        PublicContextManager.addListener { resp ->
            if (resp != null && !isDestroyed) {
                // A response arriving after the activity is destroyed is ignored. Otherwise the
                // fix, or 0.0, 0.0 without one, is passed into the domain conversion.
                val fix = currentFix
                val domainCtx = PublicContextManager.toDomainContext(resp, fix?.latitude ?: 0.0, fix?.longitude ?: 0.0)
                contextRepo.updateContext(domainCtx)

                // Sync the context's shelters into the shelter repository.
                shelterRepo.syncAuthoritativeShelters(
                    domainCtx.shelters,
                    PublicContextManager.isOffline,
                    this@MainActivity
                )

                // Relay numbers carried in the context are saved, so they can later feed the
                // trusted list counted by the snapshot.
                RelayNumbersManager.saveVerifiedContextRelayNumbers(
                    context = this@MainActivity,
                    rawNumbers = domainCtx.relayNumbers
                )
                
                // Repository writes happen on the listener's thread. The banner, the status strip
                // and the conditional redraw run on the UI thread.
                runOnUiThread {
                    checkAndNotifyHazards()
                    updateStatusStrip()
                    if (activeOverlay == OverlayScreen.NONE &&
                        (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER || activeTab == NavTab.SHELTERS)
                    ) {
                        val sig = computeContextSignature()
                        if (sig != lastRenderedContextSignature) {
                            lastRenderedContextSignature = sig
                            navigateTo(activeTab)
                        }
                    }
                }
            }
        }

        // Created here rather than at construction, because it needs the activity to be fully
        // created. Other methods check isInitialized before using it.
        locationProvider = lk.gov.dmc.sldms.mobile.core.LocationProvider(this)
        // For every fix: store it, hand it to the wizard, seed an offline context if none is
        // cached, fetch context when the throttle allows, then refresh the UI.
        locationProvider.addLocationListener { fix ->
            currentFix = fix
            reportWizardInstance?.updateActiveFix(fix)
            val (lat, lon) = fix.rounded(6)

            // With no cached context yet, build one from the offline place resolver
            if (contextRepo.getCachedContext() == null) {
                // The offline resolver builds a context from the coordinates alone, so a first
                // screen can show a place before the network responds. A null result leaves the
                // cache empty.
                val offlineResp = lk.gov.dmc.sldms.mobile.data.OfflinePlaceResolver.createOfflineContextResponse(lat, lon)
                if (offlineResp != null) {
                    val activity = this@MainActivity
                    val domainCtx = PublicContextManager.toDomainContext(offlineResp, lat, lon)
                    activity.contextRepo.updateContext(domainCtx)
                    // Update shelters while keeping the offline ones
                    activity.shelterRepo.updateSheltersPreservingOffline(domainCtx.shelters, activity)
                }
            }

            // Throttle context fetching to avoid request spam and high updates on GPS drift.
            val nowSec = System.currentTimeMillis() / 1000L
            val prevFetchFix = lastContextFetchFix
            // A first fix always counts as moved. After that the device must be at least 0.2 km
            // from the last fetch point. For example, a drift of 150 m does not refetch.
            val movedSignificantly = prevFetchFix == null || haversineKm(fix, prevFetchFix) >= 0.2
            // While offline, the fetch is retried when at least 20 seconds have passed since the
            // last attempt, even without movement.
            val offlineRetryDue = PublicContextManager.isOffline && (nowSec - lastContextFetchEpochSec >= 20)

            // The fetch point and time are recorded before the request, so fixes that follow it do
            // not repeat the request.
            if (PublicContextManager.currentContext == null || movedSignificantly || offlineRetryDue) {
                lastContextFetchFix = fix
                lastContextFetchEpochSec = nowSec
                PublicContextManager.fetchContext(lat, lon, applicationContext)
            }
            
            runOnUiThread {
                updateStatusStrip()
                if (activeOverlay == OverlayScreen.NONE &&
                    (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER || activeTab == NavTab.SHELTERS)
                ) {
                    val sig = computeContextSignature()
                    if (sig != lastRenderedContextSignature) {
                        lastRenderedContextSignature = sig
                        navigateTo(activeTab)
                    }
                }
            }
        }

        // Not user-initiated, so the system dialog is always requested for any missing permission.
        requestMissingAppPermissions(userInitiated = false)
        locationProvider.start()

        val activity = this
        // Relay numbers are fetched on a worker thread, and any error is swallowed.
        Thread {
            try {
                RelayNumbersManager.fetchAndVerifyRelayNumbers(activity)
            } catch (e: Throwable) {}
        }.start()
    }

    // Runtime permissions requested as one grouped system dialog:
    //   • Location (fine+coarse) and SMS send/receive.
    //   • READ_PHONE_STATE and READ_PHONE_NUMBERS.
    //   • BLUETOOTH_SCAN / BLUETOOTH_ADVERTISE / BLUETOOTH_CONNECT (API 31+).
    //   • POST_NOTIFICATIONS and NEARBY_WIFI_DEVICES (API 33+).
    // Permissions already held are skipped.
    private fun buildRequiredRuntimePermissions(): MutableList<String> {
        // Builds the full list of runtime permissions the app asks for, adding the Bluetooth ones
        // on API 31+ and the notification and Wi-Fi ones on API 33+. Filtering out permissions
        // already held happens in requestMissingAppPermissions.
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE
        )
        perms.add(Manifest.permission.READ_PHONE_NUMBERS)
        // BLUETOOTH_SCAN, ADVERTISE and CONNECT exist only from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // POST_NOTIFICATIONS and NEARBY_WIFI_DEVICES exist only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
            perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        return perms
    }

    /**
     * Requests the missing permissions. Automatic calls always show the system dialog. A
     * user-initiated call shows the dialog only when at least one missing permission has a
     * rationale to show, and otherwise opens the app's settings page.
     */
    private fun requestMissingAppPermissions(userInitiated: Boolean = false) {
        val required = buildRequiredRuntimePermissions()
        // Only permissions that are not granted are requested.
        val missing = required.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        if (missing.isEmpty()) {
            if (userInitiated) {
                webToastMessage = "✓ All radio, SMS, location & alert permissions granted"
                pushSpatialState()
            }
            return
        }

        // For user-initiated calls the rationale flags decide between the dialog and the settings
        // page. For example, when every missing permission returns false from
        // shouldShowRequestPermissionRationale, the settings page opens.
        val needsSystemDialog = if (userInitiated) {
            missing.any { shouldShowRequestPermissionRationale(it) }
        } else {
            true
        }

        runCatching {
            // Request code 1001 is matched in onRequestPermissionsResult.
            if (needsSystemDialog || !userInitiated) {
                requestPermissions(missing.toTypedArray(), 1001)
            } else {
                // The settings page for this package, where the user can grant the permissions by
                // hand.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
                webToastMessage = "Enable Location, SMS, Nearby Devices & Notifications in Settings"
                pushSpatialState()
            }
        }
    }

    /**
     * Handles the grouped request code 1001 only. It restarts location, repaints the status strip
     * and redraws HOME when it is showing natively.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 1001) return

        // Any granted entry in the batch counts. start() is then called on the provider again.
        val locationGranted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        if (locationGranted && ::locationProvider.isInitialized) {
            locationProvider.start()
        }

        updateStatusStrip()
        // Only the native HOME tab is redrawn. The web page is updated by the push below.
        if (activeOverlay == OverlayScreen.NONE && spatialWebShell == null && activeTab == NavTab.HOME) {
            navigateTo(NavTab.HOME)
        }
        pushSpatialState()
    }

    // Forwards each picked (2002) or captured (2003) image to the web shell
    // and to the ReportWizard.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles request codes 2002 (picker) and 2003 (camera). A result other than RESULT_OK
        // returns before anything is attached or pushed.
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2002 -> {
                if (resultCode != Activity.RESULT_OK) return

                // A multi-select result comes back in clipData. A single pick may arrive only as
                // data.data, which the else branch handles.
                val clip = data?.clipData
                // Each item is read fully into memory and added both to the web photo list and to
                // the open wizard, if there is one.
                if (clip != null && clip.itemCount > 0) {
                    for (i in 0 until clip.itemCount) {
                        val uri = clip.getItemAt(i)?.uri ?: continue
                        // ok is false when an open wizard rejects the photo. Without a wizard, or
                        // for an unreadable or empty item, it is true and the loop moves on.
                        val ok = runCatching {
                            // The stream is closed by use. An unreadable item throws inside
                            // runCatching and counts as accepted.
                            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            if (bytes != null && bytes.isNotEmpty()) {
                                attachWebPhotoBytes(bytes)
                                // attachPhoto returns a pair whose first value is read as
                                // acceptance. Without a wizard the result is true.
                                reportWizardInstance?.attachPhoto(bytes)?.first ?: true
                            } else {
                                true
                            }
                        }.getOrDefault(true)
                        // Once the wizard refuses a photo, the rest of the selection is not read.
                        if (!ok) break   // wizard did not accept the photo
                    }
                } else {
                    // Single image path. The wizard's accept result is ignored here.
                    data?.data?.let { uri ->
                        runCatching {
                            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            if (bytes != null && bytes.isNotEmpty()) {
                                attachWebPhotoBytes(bytes)
                                reportWizardInstance?.attachPhoto(bytes)
                            }
                        }
                    }
                }
                pushSpatialState()
            }
            2003 -> {
                if (resultCode != Activity.RESULT_OK) return
                runCatching {
                    // The camera may return only a small bitmap in the "data" extra. Failing that,
                    // the image is read from the returned URI.
                    val thumb = data?.extras?.get("data") as? Bitmap
                    if (thumb != null) {
                        val bos = ByteArrayOutputStream()
                        // The bitmap is compressed to JPEG at quality 88 before it is attached.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 88, bos)
                        val bytes = bos.toByteArray()
                        if (bytes.isNotEmpty()) {
                            attachWebPhotoBytes(bytes)
                            reportWizardInstance?.attachPhoto(bytes)
                        }
                    } else {
                        // Camera apps that return a URI instead of a thumbnail take this path.
                        val uri = data?.data
                        if (uri != null) {
                            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            if (bytes != null && bytes.isNotEmpty()) {
                                attachWebPhotoBytes(bytes)
                                reportWizardInstance?.attachPhoto(bytes)
                            }
                        }
                    }
                }
                pushSpatialState()
            }
        }
    }

    // ─── View Binding ─────────────────────────────────────────────────────────
    private fun initViews() {
        // Every view is required. A missing id throws immediately, because the rest of the class
        // uses these lateinit fields without checks.
        contentContainer = findViewById(R.id.contentContainer)!!
        tvAppTitle = findViewById(R.id.tvAppTitle)!!
        tvAppSubtitle = findViewById(R.id.tvAppSubtitle)!!
        tvNetStatus = findViewById(R.id.tvNetStatus)!!
        tvGpsPill = findViewById(R.id.tvGpsPill)!!
        btnLangEn = findViewById(R.id.btnLangEn)!!
        btnLangSi = findViewById(R.id.btnLangSi)!!
        btnLangTa = findViewById(R.id.btnLangTa)!!
        btnHeaderHotline = findViewById(R.id.btnHeaderHotline)!!
        alertBannerStrip = findViewById(R.id.alertBannerStrip)!!
        tvAlertBannerText = findViewById(R.id.tvAlertBannerText)!!
        btnAlertBannerDismiss = findViewById(R.id.btnAlertBannerDismiss)!!
        navAlerts = findViewById(R.id.navAlerts)!!
        navHotlines = findViewById(R.id.navHotlines)!!
        navShelters = findViewById(R.id.navShelters)!!
        navReport = findViewById(R.id.navReport)!!
        navIdentity = findViewById(R.id.navIdentity)!!
        bottomNav = findViewById(R.id.bottomNav)!!

        // Remembers the dismissed key, hides the strip, then reruns the check. The next
        // non-dismissed hazard, if any, replaces it at once.
        btnAlertBannerDismiss.setOnClickListener {
            // Mark current banner as dismissed
            activeBannerKey?.let { dismissedBannerKeys.add(it) }
            activeBannerKey   = null
            activeBannerText  = null
            alertBannerStrip.visibility = View.GONE
            // Re-run the hazard check
            checkAndNotifyHazards()
        }

        updateStatusStrip()
    }

    // ─── Listeners ────────────────────────────────────────────────────────────
    private fun setupListeners() {
        // Passes "117" to dialHotline, which only pre-fills the dialer.
        btnHeaderHotline.setOnClickListener { dialHotline("117") }
        tvGpsPill.setOnClickListener { triggerEmnetContextPull() }

        btnLangEn.setOnClickListener {
            cycleLanguage()
        }

        btnLangSi.setOnClickListener {
            setLanguage("SI")
        }

        btnLangTa.setOnClickListener {
            setLanguage("TA")
        }

        // The button names do not match their tabs. navAlerts opens HOME and navHotlines opens
        // WEATHER, matching the mapping in updateNavPillStyles.
        navAlerts.setOnClickListener { navigateTo(NavTab.HOME) }
        navHotlines.setOnClickListener { navigateTo(NavTab.WEATHER) }
        navShelters.setOnClickListener { navigateTo(NavTab.SHELTERS) }
        navReport.setOnClickListener { navigateTo(NavTab.REPORT) }
        navIdentity.setOnClickListener { navigateTo(NavTab.ACCOUNT) }
    }

    /**
     * Runs once from onCreate after the views and location are set up. Later deep links arrive
     * through onNewIntent.
     */
    private fun checkOnboardingAndLaunch() {
        // Restore any saved session.
        AuthManager.loadSession(this)
        // Handle the launching intent; otherwise open HOME.
        if (!handleIncomingIntent(intent)) {
            navigateTo(NavTab.HOME)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Handles sign-in return links and onboarding deep links, and returns true when the intent was
     * consumed. Sign-in returns either land directly (loopback) or start a token exchange on a
     * worker thread. Other links return false, so the caller shows HOME.
     */
    fun handleIncomingIntent(incoming: Intent?): Boolean {
        val data = incoming?.data ?: return false
        val uriStr = data.toString()
        // Sign-in returns are recognised by "oauth2redirect" anywhere in the URI or by the exact
        // path "/app-auth/return".
        if (uriStr.contains("oauth2redirect") || (data.path == "/app-auth/return")) {
            
            // loopback=done means the session is already in place, so no token exchange is needed.
            val isLoopback = (data.getQueryParameter("loopback") == "done")
            if (isLoopback) {
                if (!AuthSessionManager.isGuest()) {
                    syncSignedInCitizenProfile()
                    val state = AuthSessionManager.getCurrentState()
                    // A signed-in citizen who is neither GN-verified nor in any status other than
                    // "unverified" is sent to onboarding. Everyone else lands on ACCOUNT.
                    if (state is AuthState.Authenticated && !state.isGnVerified && state.citizenStatus == "unverified") {
                        showOnboarding()
                    } else {
                        navigateTo(NavTab.ACCOUNT)
                    }
                } else {
                    navigateTo(NavTab.ACCOUNT)
                }
                return true
            }
            
            // Async token exchange
            val activeCtx = this
            // The node URL saved when sign-in started is preferred. Without one, the currently
            // active node is used.
            val restored = AuthManager.restorePendingOAuth(this) ?: SwarmNodeRouter.getActiveBaseUrl(this)
            val swarmUrlForExchange: String = restored
            val idTokenParam = data.getQueryParameter("id_token")
            Thread {
                // An id_token in the link is verified directly. Otherwise the whole redirect URI
                // is handed to the OAuth handler.
                val res = if (!idTokenParam.isNullOrBlank()) {
                    AuthManager.verifyGoogleIdToken(activeCtx, swarmUrlForExchange, idTokenParam)
                } else {
                    AuthManager.handleOAuthRedirect(activeCtx, uriStr, swarmUrlForExchange)
                }
                // The pending sign-in record is cleared whether the exchange succeeded or failed.
                AuthManager.clearPendingOAuth(activeCtx)
                res.onSuccess {
                    runOnUiThread {
                        if (!AuthSessionManager.isGuest()) {
                            syncSignedInCitizenProfile()
                            val state = AuthSessionManager.getCurrentState()
                            if (state is AuthState.Authenticated && !state.isGnVerified && state.citizenStatus == "unverified") {
                                showOnboarding()
                                // The native overlay does not reach the web page: it is told of the sign-in here.
                                pushSpatialState()
                            } else {
                                navigateTo(NavTab.ACCOUNT)
                            }
                        } else {
                            navigateTo(NavTab.ACCOUNT)
                        }
                    }
                }.onFailure {
                    // Even if failed, try to land on account screen, telling the page why
                    webToastMessage = it.message ?: "Sign-in failed"
                    // A failure still lands on ACCOUNT, and webToastMessage carries the reason to
                    // the page.
                    runOnUiThread { navigateTo(NavTab.ACCOUNT) }
                }
            }.start()
            return true
        }

        // Deep links into onboarding or GN verification
        if (uriStr.contains("onboarding", ignoreCase = true) || uriStr.contains("gn-verification", ignoreCase = true)) {
            // Onboarding links need a session that may onboard. Otherwise the sign-in overlay is
            // shown instead.
            if (!AuthSessionManager.canAccessOnboarding()) {
                showSignInScreen()
            } else {
                showOnboarding()
            }
            return true
        }
        return false
    }

    /**
     * Opens the GN verification overlay, or redirects to sign-in when onboarding is not allowed.
     * Both callbacks close the overlay and return to ACCOUNT.
     */
    fun showOnboarding() {
        if (!AuthSessionManager.canAccessOnboarding()) {
            showSignInScreen()
            return
        }
        // The overlay is set before the container is cleared, so background refreshes that check
        // activeOverlay leave this screen alone.
        activeOverlay = OverlayScreen.ONBOARDING
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        // Submitting only stores the onboarding_complete flag locally. The nic and gnPcode values
        // are not used in this callback.
        val onboarding = OnboardingScreen(
            activity = this@MainActivity,
            onSubmitVerification = { nic, gnPcode ->
                getSharedPreferences("sldms_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).apply()
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.ACCOUNT)
            },
            onCancel = {
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.ACCOUNT)
            },
            onSignInRequired = { showSignInScreen() }
        )
        contentContainer.addView(onboarding.buildView())
    }

    /**
     * Opens the pin picker. Saving a pin forces a refresh of every pin so the new pin's context
     * loads at once, then returns to WEATHER.
     */
    fun showPinLocationScreen() {
        activeOverlay = OverlayScreen.PIN_LOCATION
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        // The second argument is passed as null.
        val screen = PinLocationScreen(
            this,
            null,
            onBack = {
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.WEATHER)
            },
            onSave = { label, gnPcode, gnName, dsd, pid, lat, lon ->
                pinnedRepo.addPinnedPlace(label, gnPcode, gnName, dsd, pid, this@MainActivity, lat, lon)
                refreshAllPinnedPlacesOnline(force = true)
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.WEATHER)
            }
        )
        contentContainer.addView(screen.buildView())
    }

    /**
     * Shows weather details for a place. Closing returns to the tab that was active when the panel
     * opened.
     */
    fun showWeatherDetailScreen(
        titleLabel: String,
        subtitleDivision: String,
        gnPcode: String,
        lat: Double,
        lon: Double,
        ctx: PublicContext?
    ) {
        // The tab is captured before the overlay opens, so the back action can return to it.
        val returnTab = activeTab
        activeOverlay = OverlayScreen.WEATHER_DETAIL
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val detail = WeatherDetailScreen(
            locationLabel = titleLabel,
            dsdName = subtitleDivision,
            dmcPcode = gnPcode,
            latitude = lat,
            longitude = lon,
            context = ctx
        ) {
            activeOverlay = OverlayScreen.NONE
            bottomNav.visibility = View.VISIBLE
            navigateTo(returnTab)   // always return wherever the user came from
        }
        contentContainer.addView(detail.buildView(this))
    }

    /**
     * Shows one river gauge's trend. Back returns to the opening tab, and the shelter action jumps
     * to SHELTERS. Bottom navigation stays hidden if the keyboard is open.
     */
    fun showHazardTrendDetailScreen(gauge: RiverGaugeReading, ctx: PublicContext?) {
        val returnTab = activeTab
        activeOverlay = OverlayScreen.HAZARD_TREND_DETAIL
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val detail = HazardTrendDetailScreen(
            gauge = gauge,
            public = ctx,
            onBack = {
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
                navigateTo(returnTab)   // return wherever the user came from
            },
            onOpenShelters = {
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
                navigateTo(NavTab.SHELTERS)
            },
        )
        contentContainer.addView(detail.buildView(this))
    }

    /**
     * Shows the seven-day forecast. The subtitle argument is passed to the screen as its dmcPcode.
     */
    fun showSevenDayForecastScreen(
        titleLabel: String,
        subtitleDivision: String,
        wx: WeatherSnapshot?,
        alerts: List<ActiveAlert>,
    ) {
        val returnTab = activeTab
        activeOverlay = OverlayScreen.SEVEN_DAY_FORECAST
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val screen = SevenDayForecastScreen(
            locationLabel = titleLabel,
            dmcPcode = subtitleDivision,
            wx = wx,
            alerts = alerts,
            onBack = {
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
                navigateTo(returnTab)
            },
        )
        contentContainer.addView(screen.buildView(this))
    }

    /**
     * Central tab switch. It always records the tab and clears the overlay. With the web shell
     * mounted it only pushes state, and otherwise it rebuilds the native screen for the tab. Many
     * background paths call it again for the current tab to redraw.
     */
    fun navigateTo(tab: NavTab) {
        activeTab = tab
        activeOverlay = OverlayScreen.NONE

        // Web shell mode: no native views are built, and the page renders from the snapshot.
        if (spatialWebShell != null) {
            // Field Mode is only reachable with the field role; otherwise fall back to Account
            if (tab == NavTab.FIELD_MODE && !AuthSessionManager.hasFieldRole()) {
                // Without the field role, a FIELD_MODE request becomes ACCOUNT before the state is
                // pushed.
                activeTab = NavTab.ACCOUNT
            }
            if (activeTab == NavTab.ACCOUNT) {
                // Field access is captured before the background refresh so a change can be
                // detected afterwards; the shell is re-pushed when field access flipped or the
                // refresh ended the session.
                val initialState = AuthSessionManager.getCurrentState()
                val initialFieldAccess = AuthSessionManager.hasFieldRole()
                if (initialState is AuthState.Authenticated) {
                    Thread {
                        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(this)
                        val refreshed = AuthSessionManager.refreshRoleFromSwarm(baseUrl, context = this)
                        // A push is also made when the refresh left a guest session, so the page
                        // drops signed-in content.
                        if ((refreshed && AuthSessionManager.hasFieldRole() != initialFieldAccess) || AuthSessionManager.isGuest()) {
                            runOnUiThread { pushSpatialState() }
                        }
                    }.start()
                }
            }
            pushSpatialState()
            return
        }

        // Pill styles follow the requested tab, even if FIELD_MODE later redirects.
        updateNavPillStyles(tab)
        contentContainer.removeAllViews()

        when (tab) {
            // Each branch sets bottom navigation visibility itself, because overlays hide it
            // before calling navigateTo.
            NavTab.HOME -> {
                bottomNav.visibility = if (!isKeyboardVisible) View.VISIBLE else View.GONE
                val screen = HomeScreen(
                    activity = this,
                    onTabSelected = { tabIdx ->
                        when (tabIdx) {
                            1 -> navigateTo(NavTab.WEATHER)
                            2 -> navigateTo(NavTab.SHELTERS)
                            3 -> navigateTo(NavTab.REPORT)
                            4 -> navigateTo(NavTab.AID)
                            5 -> navigateTo(NavTab.ACCOUNT)
                            else -> navigateTo(NavTab.HOME)
                        }
                    },
                    onRequestHelp = { dialHotline("117") },
                    pinnedPlaces = pinnedRepo.getPinnedPlaces(),
                    onRefreshContext = { triggerEmnetContextPull() },
                    onShowWeatherDetail = { title, sub, pcode, la, lo, pCtx ->
                        showWeatherDetailScreen(title, sub, pcode, la, lo, pCtx)
                    },
                    onShowHazardTrendDetail = { gauge, pCtx ->
                        showHazardTrendDetailScreen(gauge, pCtx)
                    }
                )
                // The context is copied rather than changed, so the cached context keeps its empty
                // shelter list.
                var ctx = contextRepo.getCachedContext()
                // Offline without shelters in the cached context: use persisted shelters near the user
                if (ctx != null && ctx.shelters.isEmpty() && PublicContextManager.isOffline) {
                    // The current fix is preferred, then the cached place, then 0.0.
                    val uLat = currentFix?.latitude ?: ctx.place?.latitude ?: 0.0
                    val uLon = currentFix?.longitude ?: ctx.place?.longitude ?: 0.0
                    val persisted = shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0)
                    if (persisted.isNotEmpty()) {
                        // Persisted shelters within 25 km fill an empty offline context for
                        // display only.
                        ctx = ctx.copy(shelters = persisted)
                    }
                }
                contentContainer.addView(screen.buildView(ctx))
                lastRenderedContextSignature = computeContextSignature()
            }
            // WEATHER draws the cached context and all pins. Deleting a pin navigates again to
            // redraw without it.
            NavTab.WEATHER -> {
                bottomNav.visibility = if (!isKeyboardVisible) View.VISIBLE else View.GONE
                val screen = WeatherScreen(
                    activity = this,
                    onPinLocationRequested = { showPinLocationScreen() },
                    onDeletePinRequested = { pinId ->
                        pinnedRepo.removePinnedPlace(pinId, this)
                        navigateTo(NavTab.WEATHER)
                    },
                    onEmnetRefreshRequested = { triggerEmnetContextPull() },
                    onOpenWeatherDetail = { title, sub, pcode, la, lo, pCtx ->
                        showWeatherDetailScreen(title, sub, pcode, la, lo, pCtx)
                    },
                    onOpenSevenDayForecast = { title, sub, wx, alerts ->
                        showSevenDayForecastScreen(title, sub, wx, alerts)
                    },
                    onOpenHazardTrend = { gauge, pCtx ->
                        showHazardTrendDetailScreen(gauge, pCtx)
                    }
                )
                contentContainer.addView(
                    screen.buildView(
                        contextData = contextRepo.getCachedContext(),
                        pinnedPlaces = pinnedRepo.getPinnedPlaces()
                    )
                )
                lastRenderedContextSignature = computeContextSignature()
            }
            // Shelter source order: cached context shelters, then verified shelters from the live
            // context, then persisted shelters within 25 km when offline.
            NavTab.SHELTERS -> {
                bottomNav.visibility = View.VISIBLE
                val screen = SheltersScreen(activity = this)
                val cachedCtx = contextRepo.getCachedContext()
                val uLat = currentFix?.latitude ?: cachedCtx?.place?.latitude ?: 0.0
                val uLon = currentFix?.longitude ?: cachedCtx?.place?.longitude ?: 0.0

                // Cached shelters first, then verified shelters from the live context, then persisted ones when offline
                var shelters = cachedCtx?.shelters ?: emptyList()
                // The live context's shelters are filtered to verified ones and converted with the
                // district and GN English names.
                if (shelters.isEmpty()) {
                    val ctx = PublicContextManager.currentContext
                    if (ctx != null) {
                        val verified = ctx.shelters.items.filter { PublicContextManager.isVerifiedContextShelter(it) }
                        shelters = verified.map { PublicContextManager.toCertifiedShelterItem(it, ctx.place.district.nameEn, ctx.place.gn.nameEn) }
                    }
                }
                // The persisted fallback is used only while offline. Online with nothing available
                // gives an empty list.
                if (shelters.isEmpty() && PublicContextManager.isOffline) {
                    shelters = shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0)
                }

                // Whatever list is shown is written back to the shelter repository, including an
                // empty one.
                shelterRepo.syncAuthoritativeShelters(shelters, PublicContextManager.isOffline, this)
                contentContainer.addView(screen.buildView(shelters, contextData = cachedCtx))
                lastRenderedContextSignature = computeContextSignature()
            }
            // The wizard is built once and reused, so its draft, photos and transmission callbacks
            // survive tab changes.
            NavTab.REPORT -> {
                bottomNav.visibility = View.VISIBLE
                // Submission runs off the main thread, and its callback is invoked on the UI
                // thread.
                val wizard = reportWizardInstance ?: ReportWizard(
                    activity = this,
                    onSubmitPayload = { draft, cb ->
                        Thread {
                            // Progress callbacks go to the wizard. Submission runs off the main thread,
                            // and the result is handed back on the UI thread.
                            val result = transportCascade.submitReportDraft(draft, WizardRetryProgressUpdater(this))
                            runOnUiThread { cb(result) }
                        }.start()
                    },
                    onPickEvidencePhotos = {
                        try {
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.type = "image/*"
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            startActivityForResult(Intent.createChooser(intent, "Select Evidence Photos"), 2002)
                        } catch (t: Throwable) {}
                    },
                    onCaptureEvidencePhotos = {
                        try {
                            val camIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                            startActivityForResult(camIntent, 2003)
                        } catch (t: Throwable) {
                            Toast.makeText(this, "Camera unavailable on this device", Toast.LENGTH_SHORT).show()
                        }
                    }
                ).also { reportWizardInstance = it }
                // The wizard receives the current fix, which may be null before the first GPS fix.
                contentContainer.addView(TightLineBreakFormatter.applyToViewTree(wizard.buildView(currentFix)))
            }
            // Also built once and reused, like the wizard.
            NavTab.AID -> {
                bottomNav.visibility = View.VISIBLE
                // The aid request is submitted on a worker thread. The result callback goes back
                // to the UI thread.
                val screen = aidScreenInstance ?: AidScreen(
                    activity = this,
                    onSubmitAidRequest = { req, cb ->
                        Thread {
                            val result = transportCascade.submitAidRequest(req, AidRetryProgressUpdater(this))
                            // Only requests linked to a verified incident are stored locally.
                            // Failures to store are swallowed.
                            if (req.verifiedIncidentId.isNotBlank()) {
                                try {
                                    AidManager.saveAidRequest(this, req)
                                } catch (e: Throwable) {}
                            }
                            runOnUiThread { cb(result) }
                        }.start()
                    },
                    contextRepo = contextRepo,
                    reportRepo = reportRepo,
                    onOpenReportIncident = {
                        navigateTo(NavTab.REPORT)
                    }
                ).also { aidScreenInstance = it }
                // The screen is built with the current fix and the locally saved aid requests.
                contentContainer.addView(TightLineBreakFormatter.applyToViewTree(screen.buildView(currentFix, AidManager.getAidRequests(this))))
            }
            // Built from the auth state as it was before a background role refresh. The refresh
            // below redraws only if field access changed.
            NavTab.ACCOUNT -> {
                bottomNav.visibility = View.VISIBLE
                // Captured before the refresh thread starts, so a change can be detected by
                // comparing with it afterwards.
                val initialState = AuthSessionManager.getCurrentState()
                val initialFieldAccess = AuthSessionManager.hasFieldRole()
                val screen = AccountScreen(
                    activity = this,
                    onSignInRequested = { showSignInScreen() },
                    onSignOutRequested = {
                        AuthManager.logout(this)
                        CitizenProfileSyncManager.resetForTests()
                        navigateTo(NavTab.ACCOUNT)
                    },
                    onGnVerificationRequested = { showOnboarding() },
                    onLanguageSelected = { lang -> setLanguage(lang.uppercase()) },
                    onFieldModeRequested = {
                        if (AuthSessionManager.hasFieldRole()) {
                            navigateTo(NavTab.FIELD_MODE)
                            refreshFieldWorkspaceAsync()
                        }
                    },
                    onCheckForUpdates = { runAppUpdateCheck(true) },
                    reportRepo = reportRepo
                )
                contentContainer.addView(TightLineBreakFormatter.applyToViewTree(screen.buildView(initialState)))
                if (initialState is AuthState.Authenticated) {
                    // Re-render the account screen if the refreshed role changes field access
                    Thread {
                        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(this)
                        val refreshed = AuthSessionManager.refreshRoleFromSwarm(baseUrl, context = this)
                        // The redraw is skipped when the user has moved on to another tab or
                        // opened an overlay.
                        if (refreshed && AuthSessionManager.hasFieldRole() != initialFieldAccess) {
                            runOnUiThread {
                                if (activeTab == NavTab.ACCOUNT && activeOverlay == OverlayScreen.NONE) {
                                    contentContainer.removeAllViews()
                                    contentContainer.addView(TightLineBreakFormatter.applyToViewTree(screen.buildView(AuthSessionManager.getCurrentState())))
                                }
                            }
                        }
                    }.start()
                }
            }
            // The role is checked again here, because navigateTo can be called with FIELD_MODE
            // from code that skipped the checks elsewhere.
            NavTab.FIELD_MODE -> {
                if (!AuthSessionManager.hasFieldRole()) {
                    navigateTo(NavTab.ACCOUNT)
                    return
                }
                bottomNav.visibility = View.GONE
                renderFieldModeContent()
            }
        }
        // Tightens line breaks across the whole container, including screens that were already
        // tightened.
        TightLineBreakFormatter.applyToViewTree(contentContainer)
        pushSpatialState()
    }

    // ── Field Mode (gated by role) ────────────────────────────
    private fun renderFieldModeContent() {
        // Rebuilds the field workspace screen. Losing the role sends the user to ACCOUNT. Every
        // action callback runs its network call on a worker thread and checks the role again
        // before redrawing.
        if (!AuthSessionManager.hasFieldRole()) {
            navigateTo(NavTab.ACCOUNT)
            return
        }
        contentContainer.removeAllViews()
        // A missing role string is passed to the screen as "UNAUTHORIZED".
        val role = (AuthSessionManager.getCurrentState() as? AuthState.Authenticated)?.role ?: "UNAUTHORIZED"
        // Selecting a real mission stores its id in FieldWorkspaceCoordinator and rebuilds this
        // screen to focus it.
        val fieldMode = FieldModeScreen(
            activity = this,
            onMissionSelected = { missionId ->
                // Sentinel "refresh" re-pulls live missions from the active swarm
                // node; any real mission id focuses that mission in place
                if (missionId == "refresh") {
                    refreshFieldWorkspaceAsync(missionsOnly = true)
                } else {
                    FieldWorkspaceCoordinator.selectedMissionId = missionId
                    renderFieldModeContent()
                }
            },
            onGnQueueSelected = {
                refreshFieldWorkspaceAsync(gnOnly = true)
            },
            onRefreshMissions = {
                refreshFieldWorkspaceAsync(missionsOnly = true)
            },
            onMissionCheckinRequested = { missionId, statusCode ->
                Thread {
                    // The fix is read on the worker thread. Without one, the check-in is sent with
                    // null coordinates.
                    val fix = currentFix
                    val result = transportCascade.submitMissionCheckin(
                        missionId = missionId,
                        statusCode = statusCode,
                        note = "Field check-in",
                        latitude = fix?.latitude,
                        longitude = fix?.longitude,
                    )
                    runOnUiThread {
                        // The role may have been revoked while the request ran, so it is checked
                        // again before the redraw.
                        if (!AuthSessionManager.hasFieldRole()) {
                            navigateTo(NavTab.ACCOUNT)
                            return@runOnUiThread
                        }
                        val message = if (result.success) {
                            "Check-in: ${result.statusText}"
                        } else {
                            result.error ?: "Check-in failed"
                        }
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        if (activeTab == NavTab.FIELD_MODE) renderFieldModeContent()
                    }
                }.start()
            },
            onShelterSyncRequested = {
                Thread {
                    val fix = currentFix
                    // Picks the nearest stored shelter to the fix, or the first stored shelter
                    // without a fix.
                    val nearest = if (fix != null) {
                        shelterRepo.getNearestShelters(fix.latitude, fix.longitude).firstOrNull()
                    } else {
                        shelterRepo.getAllShelters().firstOrNull()
                    }
                    // The first shelter in ShelterManager.SHELTERS takes priority over the nearest
                    // stored one.
                    val core = ShelterManager.SHELTERS.firstOrNull()
                    // A sync needs a non-blank id from either source. Otherwise the user is told
                    // nothing is loaded.
                    val shelterId = core?.id ?: nearest?.id
                    if (shelterId.isNullOrBlank()) {
                        runOnUiThread {
                            Toast.makeText(this, "No certified shelter loaded to sync", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Each figure falls back field by field: the ShelterManager value, then
                        // the nearest stored shelter, then 0.
                        val occupancy = core?.currentOccupancy ?: nearest?.currentOccupancy ?: 0
                        val capacity = core?.capacity ?: nearest?.capacity ?: 0
                        // Status falls back from openStatus to routeStatus to "open".
                        val status = core?.openStatus ?: nearest?.routeStatus ?: "open"
                        val result = transportCascade.submitShelterOccupancySync(shelterId, occupancy, capacity, status)
                        runOnUiThread {
                            if (!AuthSessionManager.hasFieldRole()) {
                                navigateTo(NavTab.ACCOUNT)
                                return@runOnUiThread
                            }
                            val message = if (result.success) {
                                "Shelter synced: ${result.statusText}"
                            } else {
                                result.error ?: "Shelter sync failed"
                            }
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                            if (activeTab == NavTab.FIELD_MODE) renderFieldModeContent()
                        }
                    }
                }.start()
            },
            onGnDecisionRequested = { citizenId, decision ->
                Thread {
                    // The decision is sent with a fixed note that includes the decision code.
                    val result = transportCascade.submitGnDecision(
                        citizenId = citizenId,
                        decision = decision,
                        notes = "Field GN verification ($decision)",
                    )
                    runOnUiThread {
                        if (!AuthSessionManager.hasFieldRole()) {
                            navigateTo(NavTab.ACCOUNT)
                            return@runOnUiThread
                        }
                        val message = if (result.success) result.statusText else (result.error ?: "GN decision failed")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        if (activeTab == NavTab.FIELD_MODE) {
                            renderFieldModeContent()
                        }
                    }
                }.start()
            },
            onBackToAccount = { navigateTo(NavTab.ACCOUNT) },
            onUnauthorizedRoleRevoked = { navigateTo(NavTab.ACCOUNT) }
        )
        contentContainer.addView(TightLineBreakFormatter.applyToViewTree(fieldMode.buildView(role)))
    }

    /**
     * Re-pull live workspace data (role-gated), re-render Field Mode when it is
     * showing, and push fresh state via pushSpatialState(). [missionsOnly]
     * fetches just missions; [gnOnly] just the GN queue; default both.
     */
    private fun refreshFieldWorkspaceAsync(missionsOnly: Boolean = false, gnOnly: Boolean = false) {
        // Runs on a worker thread. It refreshes the role first, stops with a toast and a switch to
        // ACCOUNT when the role is gone, fetches the parts the flags allow, then redraws and
        // pushes on the UI thread. Passing both flags true skips both fetches.
        Thread {
            val swarmBaseUrl = SwarmNodeRouter.getActiveBaseUrl(this)
            // The role is refreshed before any fetch, so revoked officers never fetch workspace
            // data.
            AuthSessionManager.refreshRoleFromSwarm(swarmBaseUrl, context = this)
            if (!AuthSessionManager.hasFieldRole()) {
                runOnUiThread {
                    Toast.makeText(this, "Field Mode access revoked", Toast.LENGTH_SHORT).show()
                    navigateTo(NavTab.ACCOUNT)
                }
                return@Thread
            }
            // Missions are fetched unless gnOnly is set, and only for the mission role. For
            // example, gnOnly=true skips them.
            if (!gnOnly && AuthSessionManager.hasMissionRole()) {
                FieldWorkspaceCoordinator.fetchLiveMissions(swarmBaseUrl, context = this)
            }
            // The GN queue is fetched unless missionsOnly is set, and only for GN officers.
            if (!missionsOnly && AuthSessionManager.hasGnOfficerRole()) {
                FieldWorkspaceCoordinator.fetchLiveGnQueue(swarmBaseUrl, context = this)
            }
            // The role is checked again on the UI thread. The redraw happens only when Field Mode
            // is the visible tab with no overlay.
            runOnUiThread {
                if (!AuthSessionManager.hasFieldRole()) {
                    navigateTo(NavTab.ACCOUNT)
                } else if (activeTab == NavTab.FIELD_MODE && activeOverlay == OverlayScreen.NONE) {
                    renderFieldModeContent()
                }
                pushSpatialState()
            }
        }.start()
    }

    // ── Sign-In overlay ───────────────────────────────────────
    fun showSignInScreen() {
        // Shows the native sign-in overlay. The Google option opens the brokered flow in a
        // browser, and the result returns through handleIncomingIntent.
        activeOverlay = OverlayScreen.SIGN_IN
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val signInScreen = SignInScreen(
            activity = this,
            onStartOidc = {
                val swarmUrl = SwarmNodeRouter.getActiveBaseUrl(this)
                Toast.makeText(this, "Opening Google Sign-In...", Toast.LENGTH_SHORT).show()
                AuthManager.startEdgeBrokeredSignIn(this, swarmUrl).onFailure { error ->
                    Toast.makeText(this, error.message ?: "Could not open Google Sign-In", Toast.LENGTH_LONG).show()
                }
            },
            onContinueAsGuest = {
                activeOverlay = OverlayScreen.NONE
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.ACCOUNT)
            }
        )
        contentContainer.addView(TightLineBreakFormatter.applyToViewTree(signInScreen.buildView()))
    }

    // ── Android hard back button ──────────────────────────────
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // With the web shell, the page handles back first and calls fallbackBackPress only when it
        // does not consume the press.
        val shell = spatialWebShell
        if (shell != null) {
            // The lambda is the shell's fallback path.
            shell.handleBackPress { fallbackBackPress() }
            return
        }
        fallbackBackPress()
    }

    // Closes an open overlay back to its tab, otherwise returns to Home,
    // otherwise leaves the activity.
    private fun fallbackBackPress() {
        // Back order: close an overlay, then return to HOME, then leave the activity.
        if (activeOverlay != OverlayScreen.NONE) {
            // The pin picker returns to WEATHER, sign-in and onboarding to ACCOUNT, and detail
            // panels to the current tab.
            val returnTab = when (activeOverlay) {
                OverlayScreen.PIN_LOCATION         -> NavTab.WEATHER
                OverlayScreen.SIGN_IN, OverlayScreen.ONBOARDING -> NavTab.ACCOUNT
                OverlayScreen.WEATHER_DETAIL,
                OverlayScreen.HAZARD_TREND_DETAIL,
                OverlayScreen.SEVEN_DAY_FORECAST   -> activeTab
                // Listed only because the when must be exhaustive. This branch is never reached
                // inside the outer check.
                OverlayScreen.NONE                 -> activeTab
            }
            activeOverlay = OverlayScreen.NONE
            bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
            navigateTo(returnTab)
            return
        }

        if (activeTab != NavTab.HOME) {
            navigateTo(NavTab.HOME)
            return
        }

        // Only on HOME with no overlay does back reach the system and close the activity.
        super.onBackPressed()
    }

    // Styles the bottom nav "pill" so the active tab is an unambiguous filled blue with
    // white text — every tab references the shared bg_button_primary gradient so a visual
    // sweep instantly shows which tab is active.
    private fun updateNavPillStyles(selected: MainActivity.NavTab) {
        // The same drawable object is assigned to the active pill. The other pills get a
        // transparent background.
        val activeBg = getDrawable(R.drawable.bg_button_primary)
        val activeText = Color.WHITE
        val inactiveText = Color.parseColor("#475569")

        // Map current MainActivity.NavTab back to the 5 visible bottom nav button UI positions
        val pillMap = mapOf(
            MainActivity.NavTab.HOME to navAlerts,
            MainActivity.NavTab.WEATHER to navHotlines,
            MainActivity.NavTab.SHELTERS to navShelters,
            MainActivity.NavTab.REPORT to navReport,
            MainActivity.NavTab.ACCOUNT to navIdentity
        )

        // AID and FIELD_MODE have no pill, so selecting them leaves every pill unhighlighted.
        for ((t, pill) in pillMap) {
            pill.stateListAnimator = null
            pill.elevation = 0f
            if (t == selected) {
                pill.background = activeBg
                pill.setTextColor(activeText)
            } else {
                pill.setBackgroundColor(Color.TRANSPARENT)
                pill.setTextColor(inactiveText)
            }
        }
    }

    private fun cycleLanguage() {
        // Cycles EN → SI → TA → EN. Any unexpected value restarts at EN.
        val nextLang = when (activeLang) {
            "EN" -> "SI"
            "SI" -> "TA"
            else -> "EN"
        }
        setLanguage(nextLang)
    }

    private fun setLanguage(lang: String) {
        // The language is stored before the redraw, so the rebuilt screens and the signature pick
        // it up.
        activeLang = lang
        // The theme manager takes the lowercase code.
        StitchThemeManager.setLanguage(this, lang.lowercase())
        CitizenProfileSyncManager.pushProfileAsync(pinnedRepo, lang.lowercase(), this)
        // The label shows the current language and the next one in the cycle, for example "EN ·
        // සිං" while English is active.
        btnLangEn.text = when (lang) {
            "SI" -> "සිං · TA"
            "TA" -> "தமிழ் · EN"
            else -> "EN · සිං"
        }
        // Redraws the current tab only when no overlay is open, so an open overlay stays in its
        // old language until it closes.
        if (activeOverlay == OverlayScreen.NONE) navigateTo(activeTab)
    }

    /** Pulls the signed-in citizen's profile and applies its preferred language. */
    fun syncSignedInCitizenProfile() {
        // The callback may come on a worker thread. A null snapshot, such as no profile, changes
        // nothing.
        CitizenProfileSyncManager.pullProfileAsync(pinnedRepo, reportRepo, this) { snapshot ->
            if (snapshot == null) return@pullProfileAsync
            runOnUiThread {
                val remoteLang = snapshot.preferredLang.uppercase()
                // Only EN, SI or TA is accepted, and only when it differs from the current
                // language. activeLang and the button label are updated, but setLanguage is not
                // called, so nothing is pushed back to the profile.
                if (remoteLang in listOf("EN", "SI", "TA") && remoteLang != activeLang) {
                    activeLang = remoteLang
                    btnLangEn.text = when (remoteLang) {
                        "SI" -> "සිං · TA"
                        "TA" -> "தமிழ் · EN"
                        else -> "EN · සිං"
                    }
                }
                // Not forced, so the 12-second throttle still applies.
                refreshAllPinnedPlacesOnline()
                // Redraws ACCOUNT or WEATHER, the tabs that show profile data or pins.
                if (activeOverlay == OverlayScreen.NONE &&
                    (activeTab == NavTab.ACCOUNT || activeTab == NavTab.WEATHER)
                ) {
                    navigateTo(activeTab)
                }
            }
        }
    }

    fun runAppUpdateCheck(force: Boolean) {
        // A forced check comes from the user and always ends in visible feedback. An automatic
        // check stays silent when nothing is available.
        AppUpdateChecker.checkAsync(this, force) { result ->
            val latest = result.latestApk
            // An update needs both the flag and a non-null APK entry.
            if (result.updateAvailable && latest != null) {
                // A hazard banner keeps the strip; the update offer stays in updateInfo.
                if (activeBannerKey == null) {
                    activeBannerText =
                        AppUpdateChecker.formatUpdateBannerText(latest)
                    tvAlertBannerText.text = TightLineBreakFormatter.tighten(activeBannerText!!)
                    tvAlertBannerText.setOnClickListener {
                        AppUpdateChecker.showUpdateDialog(this, latest)
                    }
                    if (!isKeyboardVisible) alertBannerStrip.visibility = View.VISIBLE
                }
                // The banner is set on every result that has an update and no hazard banner, but
                // the dialog appears only when the check was not throttled or was forced.
                if (!result.throttled || force) {
                    // The banner is set for every result that has an update. The dialog appears
                    // only for unthrottled or forced checks.
                    AppUpdateChecker.showUpdateDialog(this, latest)
                }
                if (activeOverlay == OverlayScreen.NONE && activeTab == NavTab.ACCOUNT) {
                    navigateTo(NavTab.ACCOUNT)
                }
            } else if (force) {
                // A forced check with no update shows the error text when there is one, and
                // otherwise an up-to-date message, both as a native toast and on the page.
                val msg = result.error?.let { "Update check: $it" }
                    ?: "✓ SL-DMS v3.1.2 is up to date"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                webToastMessage = msg
            }
            pushSpatialState()
        }
    }

    /** Opens the system Dialer app with the hotline number pre-filled.
     *  Uses ACTION_DIAL, which needs no CALL_PHONE runtime permission. */
    fun dialHotline(number: String) {
        try {
            // ACTION_DIAL opens the system dialer pre-filled;
            // the user must press the call button themselves
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
            // No dialer app throws, and the user is then told to dial the number by hand.
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "No dialer app available. Call $number manually.", Toast.LENGTH_LONG).show()
        }
    }

    // Paints the network status, GPS pill and location subtitle of the top bar
    internal fun updateStatusStrip() {
        // Paints the top bar from the offline flag, the location state and the cached place, then
        // pushes state to the web shell. Most callers run it on the UI thread, since it writes
        // views directly.
        val activeContext = contextRepo.getCachedContext()
        val isOffline = PublicContextManager.isOffline

        // 1. Network & Offline Status
        if (isOffline) {
            // Offline shows the relative time of the cached data, and "Offline" when none is
            // known.
            val lastSync = PublicContextManager.offlineRelativeTime ?: "Offline"
            tvNetStatus.text = "○ $lastSync"
            tvNetStatus.setTextColor(0xFF64748B.toInt()) // grey-ish
            tvGpsPill.text = "📡 Refresh via EMNet"
        } else {
            tvNetStatus.text = "● Connected"
            tvNetStatus.setTextColor(0xFF15803D.toInt()) // green
            tvGpsPill.text = "EMNet Ready"
        }

        // 2. Main Header Greeting / Address Breadcrumb Location
        val loc = if (this::locationProvider.isInitialized) locationProvider.getCurrentState() else LocationState.Locating

        // The subtitle follows the location state. A place name needs both an active fix and a
        // cached place.
        when (loc) {
            is LocationState.PermissionDenied -> {
                tvAppSubtitle.text = "Location off"
            }
            is LocationState.Off -> {
                tvAppSubtitle.text = "Location Off"
            }
            is LocationState.Locating -> {
                tvAppSubtitle.text = "Locating..."
            }
            is LocationState.NoFixTimeout -> {
                val last = loc.lastKnownFix
                // After a fix timeout, a last fix no older than 900 seconds is still shown as
                // coordinates.
                if (last != null && last.isFresh(900)) {
                    tvAppSubtitle.text = String.format("GPS: %.4f, %.4f", last.latitude, last.longitude)
                } else {
                    tvAppSubtitle.text = "Locating..."
                }
            }
            is LocationState.ActiveFix -> {
                // With a cached place the subtitle shows the GN division and district, plus the
                // cache age when offline. Otherwise it shows raw coordinates.
                if (activeContext != null) {
                    val place = activeContext.place
                    if (place != null) {
                        if (PublicContextManager.isOffline) {
                            val cachedTime = PublicContextManager.offlineRelativeTime ?: "Offline"
                            tvAppSubtitle.text = "${place.gnDivision}, ${place.district} ($cachedTime)"
                        } else {
                            tvAppSubtitle.text = "${place.gnDivision}, ${place.district}"
                        }
                    } else {
                        tvAppSubtitle.text = String.format("GPS: %.4f, %.4f", loc.fix.latitude, loc.fix.longitude)
                    }
                } else {
                    tvAppSubtitle.text = String.format("GPS: %.4f, %.4f", loc.fix.latitude, loc.fix.longitude)
                }
            }
        }

        // Push the updated spatial state
        pushSpatialState()
    }

    /**
     * Brings the screen up to date after returning to the foreground: a fresh fix, a possible
     * context refetch, the banner, the status strip, a redraw if the signature changed, the
     * profile pull and an unforced update check.
     */
    override fun onResume() {
        super.onResume()
        /*
         * Force-refresh location when permission is held. A fresh fix is stored,
         * handed to the report wizard and may trigger a network context re-fetch.
         */
        if (this::locationProvider.isInitialized && locationProvider.hasLocationPermission()) {
            // refreshNow may return null. The refetch block is then skipped and the stored fix
            // remains.
            val fresh = locationProvider.refreshNow()
            if (fresh != null) {
                currentFix = fresh
                reportWizardInstance?.updateActiveFix(fresh)
                // Re-fetch network context only when the movement warrants it, or when
                // there is no current context yet, or we are offline, or nothing was
                // fetched before.
                val needsRefetch = PublicContextManager.currentContext == null ||
                    PublicContextManager.isOffline ||
                    lastContextFetchFix == null ||
                    haversineKm(fresh, lastContextFetchFix!!) >= GPS_REFETCH_DISTANCE_KM
                // The refetch distance is 0.25 km. For example, returning 300 m from the last
                // fetch point gives 0.30 km and refetches, while 200 m does not unless another
                // condition holds.
                if (needsRefetch) {
                    lastContextFetchFix = fresh
                    lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                    // Round to 6 decimal places before fetching.
                    val (rLat, rLon) = fresh.rounded(6)
                    PublicContextManager.fetchContext(rLat, rLon, applicationContext)
                }
            }
        }
        // Run before the status strip so the banner fields are current when the strip pushes
        // state.
        checkAndNotifyHazards()
        /* ── Status Strip sync ─────────────────────────────────────────────────
         * updateStatusStrip() pulls GPS state, network status, and offline cache
         * time from native Kotlin managers and paints them into the top bar and
         * nav strip. Called AFTER the location refresh block (above) so it always
         * reads the freshest possible Fix.
         *
         * We call it unconditionally on every onResume — including when a SignIn /
         * Onboarding overlay is active.
         */
        updateStatusStrip()

        // Only context tabs with no overlay can be redrawn here, so forms on REPORT, AID or
        // ACCOUNT are not rebuilt on resume.
        if (activeOverlay == OverlayScreen.NONE && (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER || activeTab == NavTab.SHELTERS)) {
            val currentSignature = computeContextSignature()
            if (currentSignature != lastRenderedContextSignature) {
                lastRenderedContextSignature = currentSignature
                navigateTo(activeTab)
            }
        }
        // Profile sync and the update check run on every resume, and the update check is throttled
        // unless forced.
        syncSignedInCitizenProfile()
        runAppUpdateCheck(false)
    }

    override fun onDestroy() {
        // The monitor is stopped first, so it cannot post again into a destroyed activity.
        mainHandler.removeCallbacks(realTimeMonitorRunnable)
        // Taken under the same lock used when adding, so the router never holds a listener from a
        // dead activity.
        synchronized(SwarmNodeRouter) { SwarmNodeRouter.ackListeners.remove(smsAckListener) }
        runCatching {
            // removeOnGlobalLayoutListener is wrapped in runCatching, because the decor view may
            // already be gone.
            if (globalLayoutListener != null) {
                window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener!!)
            }
        }
        // Unregisters only after a successful registration. The flag is cleared even if
        // unregistering throws.
        if (smsStatusReceiverRegistered) {
            runCatching { unregisterReceiver(smsStatusReceiver) }
            smsStatusReceiverRegistered = false
        }
        // Unregister the network callback, if one was registered.
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            networkCallback?.let { cm?.unregisterNetworkCallback(it) }
        }
        // The location provider is stopped only if initLocation ran.
        if (::locationProvider.isInitialized) {
            locationProvider.stop()
        }
        // The shell is destroyed and cleared, so any late pushSpatialState call returns early.
        spatialWebShell?.destroy()
        spatialWebShell = null
        super.onDestroy()
    }

    /**
     * Replaces the native layout with the web shell. If any step throws, the native root is made
     * visible again and navigateTo keeps building native screens, because spatialWebShell may stay
     * null.
     */
    private fun mountSpatialGlassShell() {
        runCatching {
            StitchThemeManager.updateSystemNightFromContext(this)
            // The native root is hidden before the web view is added, so the two are never shown
            // together.
            findViewById<android.view.View?>(R.id.mainRootLayout)?.visibility = android.view.View.GONE
            val shell = SpatialGlassWebShell(this, createSpatialHostActions())
            spatialWebShell = shell
            // The web view is added directly to the window's content frame, on top of the hidden
            // native root.
            findViewById<FrameLayout?>(android.R.id.content)?.addView(shell.webView)
            applySystemBarAppearance()
            shell.start()
        }.onFailure {
            // On failure the native root becomes visible again. The shell field may already be set
            // if the failure came after it was assigned.
            findViewById<android.view.View?>(R.id.mainRootLayout)?.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * Does nothing without a shell. Errors inside refreshState are swallowed, so a page problem
     * never breaks the native callers that push state.
     */
    internal fun pushSpatialState() {
        val shell = spatialWebShell ?: return
        runCatching {
            // refreshState runs every time state changes. Callers call it freely, even several
            // times in one flow.
            shell.refreshState()
        }
    }

    /**
     * Matches the shell surface, the status bar and the navigation bar to the current theme. Dark
     * mode uses a dark bar colour with light icons, and light mode the reverse.
     */
    private fun applySystemBarAppearance() {
        val isDark = StitchThemeManager.isDark
        spatialWebShell?.updateSurfaceColor(isDark)
        // A single bar colour is used for both the status bar and the navigation bar.
        val barColor = Color.parseColor(if (isDark) "#020810" else "#EEF4FF")
        runCatching {
            window.statusBarColor = barColor
            window.navigationBarColor = barColor
            // From API 30 (R) the insets controller sets appearance flags. Older versions edit
            // systemUiVisibility bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Dark clears both light-bar flags and light sets both. The mask limits the change
                // to those two flags.
                window.insetsController?.setSystemBarsAppearance(
                    if (isDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                )
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = if (isDark) {
                    // Dark mode clears the two light-bar bits and leaves all other visibility bits
                    // as they were.
                    window.decorView.systemUiVisibility and
                        (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
                } else {
                    window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
            }
        }
    }

    /**
     * Adds one photo to the web attachment list if it still fits: at most 5 photos and 5 MiB
     * (5,242,880 bytes) in total after capping. For example, with four photos totalling 4.8 MiB, a
     * 0.5 MiB photo would reach 5.3 MiB and is dropped silently.
     */
    private fun attachWebPhotoBytes(rawBytes: ByteArray) {
        synchronized(webAttachedPhotos) {
            // At most 5 photos, 5 MiB in total.
            if (webAttachedPhotos.size >= 5) return
            // The size limit is checked against the capped bytes, not the raw input.
            val capped = PhotoAttachmentHelper.capPhotoBytes(rawBytes)
            val usedBytes = webAttachedPhotos.sumOf { it.size }
            // A photo that does not fit is skipped without notice. The caller still forwards it to
            // the wizard.
            if (usedBytes + capped.size <= 5 * 1024 * 1024) {
                webAttachedPhotos.add(capped)
            }
        }
    }

    /**
     * Builds the callbacks the spatial glass web view uses to read the current
     * host state and to trigger native actions.
     */
    private fun createSpatialHostActions(): SpatialGlassHostActions {
        // A single object that serves as the bridge for the web page. buildHostSnapshot gathers
        // all state into one value, and every other method turns a page action into native calls,
        // which usually end with a push so the page sees the result.
        return object : SpatialGlassHostActions {
            /**
             * Reads many managers on every call. toastMessage is taken once and cleared, so each
             * toast appears in only one snapshot.
             */
            override fun buildHostSnapshot(): SpatialGlassHostSnapshot {
                val cachedCtx = contextRepo.getCachedContext()
                val tabKey = when (activeTab) {
                    NavTab.HOME -> "home"
                    NavTab.WEATHER -> "weather"
                    NavTab.SHELTERS -> "shelters"
                    NavTab.REPORT -> "report"
                    NavTab.AID -> "aid"
                    NavTab.ACCOUNT -> "account"
                    NavTab.FIELD_MODE -> "field"
                }
                // The current fix is preferred, then the cached place, then 0.0.
                val uLat = currentFix?.latitude ?: cachedCtx?.place?.latitude ?: 0.0
                val uLon = currentFix?.longitude ?: cachedCtx?.place?.longitude ?: 0.0
                // Cached shelters win when non-empty. The local repository, radius 25.0, is
                // consulted only while offline. Online with no cached shelters gives the certified
                // shelters of the node's bootstrap.
                val sheltersList = cachedCtx?.shelters?.takeIf { it.isNotEmpty() }
                    ?: if (PublicContextManager.isOffline) {
                        shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0)
                    } else {
                        ShelterManager.SHELTERS.map {
                            CertifiedShelterItem(it.id, it.nameEn, it.nameSi, it.nameTa, it.district, it.gnDivision, it.latitude, it.longitude,
                                it.capacity, it.currentOccupancy, it.contactPhone, it.dmcCertified, it.certificationCode, it.routeStatus)
                        }
                    }
                // Any error from the provider is treated as Locating, so building a snapshot never
                // throws over location.
                val gpsState: LocationState = try {
                    if (this@MainActivity::locationProvider.isInitialized) locationProvider.getCurrentState() else LocationState.Locating
                } catch (t: Throwable) {
                    LocationState.Locating
                }
                val gpsText = when (gpsState) {
                    is LocationState.PermissionDenied -> "Location off"
                    is LocationState.Off -> "Location Off"
                    is LocationState.Locating -> "Locating..."
                    is LocationState.NoFixTimeout -> {
                        val last = gpsState.lastKnownFix
                        if (last != null && last.isFresh(900L)) {
                            String.format("GPS: %.4f, %.4f", last.latitude, last.longitude)
                        } else {
                            "Locating..."
                        }
                    }
                    is LocationState.ActiveFix -> {
                        val place = cachedCtx?.place
                        if (place == null) String.format("GPS: %.4f, %.4f", gpsState.fix.latitude, gpsState.fix.longitude)
                        else "${place.gnDivision}, ${place.district}"
                    }
                }
                // Counts non-blank trusted relay numbers. When the trusted list is empty it counts
                // the context's numbers instead. For example, a trusted list of ["", "+94..."]
                // gives 1.
                val emnetRelayCount = (RelayNumbersManager.getTrustedRelayNumbers(this@MainActivity).ifEmpty {
                    cachedCtx?.relayNumbers
                } ?: emptyList()).count { it.isNotBlank() }
                val netAvailable = EmergencyDispatchManager.isNetworkConnected(this@MainActivity)
                val simAvailable = try {
                    SimSelectionHelper.listActiveSimSlots(this@MainActivity).isNotEmpty()
                } catch (t: Throwable) {
                    false
                }
                // SMS is considered available when there is at least one relay number or at least
                // one active SIM slot.
                val emnetGsmAvailable = emnetRelayCount > 0 || simAvailable
                // Only the sizes go to the page. The bytes stay native until submission.
                val attachedPhotoSizes = synchronized(webAttachedPhotos) { webAttachedPhotos.map { it.size } }
                // The verified incidents that aid requests can be linked to, taken from the
                // context and the report outbox.
                val available = AidManager.getAvailableVerifiedIncidents(contextRepo, reportRepo, this@MainActivity)
                return SpatialGlassHostSnapshot(
                    activeTab = tabKey,
                    lang = activeLang.lowercase(Locale.US),
                    // The bootstrap's national advisories join the place's own alerts.
                    context = cachedCtx?.let { c ->
                        c.copy(alerts = (c.alerts + AdvisoryFeedManager.ADVISORIES.map {
                            // Advisories are appended after the place's alerts, and distinctBy
                            // keeps the first item for each id, so a place alert wins over an
                            // advisory with the same id.
                            ActiveAlert(it.id, it.titleEn, it.titleSi, it.titleTa, it.severity, it.affectedAreasEn, it.issuedAt)
                        }).distinctBy { it.id })
                    },
                    isOffline = PublicContextManager.isOffline,
                    offlineRelativeTime = PublicContextManager.offlineRelativeTime,
                    internetAvailable = netAvailable,
                    emnetAvailable = emnetGsmAvailable,
                    gpsStatusLabel = gpsText,
                    gpsLocked = gpsState is LocationState.ActiveFix,
                    gpsAccuracyM = currentFix?.accuracyM?.toDouble(),
                    gpsFix = currentFix,
                    shelters = sheltersList,
                    pinnedPlaces = pinnedRepo.getPinnedPlaces(),
                    authState = AuthSessionManager.getCurrentState(),
                    citizenProfile = AuthManager.currentSession?.profile,
                    outboxReports = reportRepo.allReports,
                    verifiedIncidents = available,
                    aidRequests = AidManager.getAidRequests(this@MainActivity),
                    aidPledges = AidManager.getAidPledges(this@MainActivity),
                    householdProfile = AidManager.getHouseholdProfile(this@MainActivity),
                    pigeonCount = PigeonRelayManager.carriedFrames.size,
                    emnetRelayCount = emnetRelayCount,
                    activeNodeUrl = SwarmNodeRouter.getActiveBaseUrl(this@MainActivity),
                    knownNodes = SwarmNodeRouter.knownNodes.toList(),
                    transportTier = SwarmNodeRouter.transportTier,
                    lastSmsAck = SwarmNodeRouter.lastAckSummaryText,
                    bannerMessage = activeBannerText,
                    updateApk = AppUpdateChecker.latestUpdate,
                    attachedPhotoSizesBytes = attachedPhotoSizes,
                    retryProgressText = webRetryProgressText,
                    lastReportOutcome = webLastReportOutcome,
                    lastAidOutcome = webLastAidOutcome,
                    toastMessage = webToastMessage.also { webToastMessage = null },
                    platform = "android",
                    locationGranted = if (this@MainActivity::locationProvider.isInitialized) locationProvider.hasLocationPermission() else (
                        checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                        ),
                    smsGranted = checkSelfPermission(android.Manifest.permission.SEND_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED,
                    simStateGranted = SimSelectionHelper.hasReadPhoneStatePermission(this@MainActivity),
                    pigeonBleGranted = PigeonRelayManager.hasBluetoothPigeonPermissions(this@MainActivity),
                    wifiDirectGranted = PigeonRelayManager.hasWifiDirectPigeonPermissions(this@MainActivity),
                    notificationsGranted = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    } else {
                        val nm = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
                        nm?.areNotificationsEnabled() ?: true
                    }
                )
            }

            /**
             * Page tab names map to tabs. Unknown names go to HOME, and "field" without the role
             * goes to ACCOUNT.
             */
            override fun onSelectTab(tab: String) {
                // Locale.US lowercasing keeps the matching the same under any device locale.
                val target = when (tab.lowercase(Locale.US)) {
                    "home" -> NavTab.HOME
                    "weather" -> NavTab.WEATHER
                    "shelters" -> NavTab.SHELTERS
                    "report" -> NavTab.REPORT
                    "aid" -> NavTab.AID
                    "account" -> NavTab.ACCOUNT
                    "field" -> if (AuthSessionManager.hasFieldRole()) NavTab.FIELD_MODE else NavTab.ACCOUNT
                    else -> NavTab.HOME
                }
                navigateTo(target)
            }

            override fun onSetThemeMode(mode: String) {
                // Anything other than LIGHT or DARK selects the system theme.
                val newMode = when (mode.uppercase(Locale.US)) {
                    "LIGHT" -> AppThemeMode.LIGHT
                    "DARK" -> AppThemeMode.DARK
                    else -> AppThemeMode.SYSTEM
                }
                StitchThemeManager.setTheme(this@MainActivity, newMode)
                applySystemBarAppearance()
                pushSpatialState()
            }

            override fun onSetLanguage(lang: String) {
                setLanguage(lang.uppercase(Locale.US))
            }

            override fun onTriggerEmnetPull() {
                triggerEmnetContextPull()
            }

            /**
             * Asks for an immediate fix and restarts updates. The result of refreshNow is not
             * stored.
             */
            override fun onRefreshLocation() {
                if (this@MainActivity::locationProvider.isInitialized) {
                    locationProvider.refreshNow()
                    locationProvider.start()
                }
                pushSpatialState()
            }

            override fun onDialHotline(number: String) {
                dialHotline(number)
            }

            override fun onOpenDirections(lat: Double, lon: Double, label: String) {
                try {
                    // Builds a geo: URI with the place label encoded in the query. Without a maps
                    // app the start fails and is ignored.
                    val geoUri = android.net.Uri.parse("geo:$lat,$lon?q=$lat,$lon(${android.net.Uri.encode(label)})")
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, geoUri)
                    startActivity(intent)
                } catch (_: Throwable) {}
            }

            /**
             * The text argument is not used. The current banner key is marked dismissed, so the
             * next hazard check skips it, and activeBannerText is cleared, so the snapshot sends
             * no banner.
             */
            override fun onDismissBanner(text: String) {
                activeBannerText = null
                activeBannerKey?.let { dismissedBannerKeys.add(it) }
                pushSpatialState()
            }

            /**
             * The geo search methods return JSON strings that are built synchronously from the
             * bundled administrative units.
             */
            override fun onSearchGeoDistricts(): String {
                return SpatialGlassStateBuilder.serializeGeoUnitsJson(GeoUnitsRepository.getDistrictsInstant())
            }

            override fun onSearchGeoDs(districtPcode: String): String {
                return SpatialGlassStateBuilder.serializeGeoUnitsJson(GeoUnitsRepository.getDsDivisionsInstant(districtPcode))
            }

            override fun onSearchGeoGn(dsPcode: String): String {
                return SpatialGlassStateBuilder.serializeGeoUnitsJson(GeoUnitsRepository.getGnDivisionsInstant(dsPcode))
            }

            /**
             * Free-text GN search returns at most 25 matches.
             */
            override fun onSearchGeoQuery(query: String): String {
                return SpatialGlassStateBuilder.serializeGnSearchJson(GeoUnitsRepository.searchGnsInstant(query, 25))
            }

            override fun onAddPinnedPlace(label: String, gnPcode: String, gnName: String, dsName: String, districtName: String, lat: Double, lon: Double) {
                // A 0.0 coordinate from the page is stored as null, so that pin falls back to its
                // GN centroid when refreshed.
                pinnedRepo.addPinnedPlace(label, gnPcode, gnName, dsName, districtName, this@MainActivity, if (lat != 0.0) lat else null, if (lon != 0.0) lon else null)
                refreshAllPinnedPlacesOnline(true)
                webToastMessage = "Pinned $label ($gnName)"
                pushSpatialState()
            }

            override fun onRemovePinnedPlace(pinId: String) {
                pinnedRepo.removePinnedPlace(pinId, this@MainActivity)
                pushSpatialState()
            }

            /**
             * Parses the page's report form, builds a draft with default values, attaches the
             * stored photos and submits it through the transport cascade on a worker thread. The
             * page learns the outcome through webLastReportOutcome and a toast on the next push.
             */
            override fun onSubmitIncidentReport(jsonPayload: String) {
                Thread {
                    try {
                        // A strict parse, so malformed JSON throws and ends in the catch block
                        // with its message as the toast.
                        val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                        // Blank or missing codes fall back to "FL", "FL-01" and "HIGH".
                        val cat = json.getString("categoryCode").orEmpty().ifBlank { "FL" }
                        val sit = json.getString("situationCode").orEmpty().ifBlank { "FL-01" }
                        val sev = json.getString("severity").orEmpty().ifBlank { "HIGH" }
                        val notes = json.getString("notes").orEmpty()
                        val phone = json.getString("phone").orEmpty()
                        val mGnPcode = json.getString("manualGnPcode").orEmpty().ifBlank { contextRepo.getCachedContext()?.place?.gnPcode.orEmpty() }
                        val mGnName = json.getString("manualGnName").orEmpty().ifBlank { contextRepo.getCachedContext()?.place?.gnDivision.orEmpty() }
                        val latFromWeb = json.getDouble("lat") ?: currentFix?.latitude
                        val lonFromWeb = json.getDouble("lon") ?: currentFix?.longitude
                        val countsObj = json.getObject("counts")
                        // The affected count defaults to 1 and is raised to at least 1 below. For
                        // example, 0 becomes 1.
                        val affCount = countsObj?.getInt("affected") ?: 1

                        val modObj = json.getObject("modifiers")
                        val modMap = mutableMapOf<String, String>()
                        // Only non-blank string modifiers are kept. Other value types and blanks
                        // are dropped.
                        modObj?.map?.forEach { (k, v) ->
                            v.asString()?.takeIf { it.isNotBlank() }?.let { modMap[k] = it }
                        }

                        // The phone number is appended to the notes, for example "Water rising
                        // [Phone: 077...]". The draft has no separate phone field.
                        val notesWithPhone = if (phone.isNotBlank()) "$notes [Phone: $phone]".trim() else notes
                        // Photos are encoded under the lock. The list itself is cleared only after
                        // a successful submit.
                        val b64Photos = synchronized(webAttachedPhotos) {
                            webAttachedPhotos.map { ph -> PhotoAttachmentHelper.encodeToBase64(ph) }
                        }

                        // An empty description falls back to the situation code. The first photo
                        // is also sent alone as photoBase64.
                        val dr = IncidentReportDraft(
                            category = cat,
                            severity = sev,
                            description = notesWithPhone.ifBlank { sit },
                            latitude = latFromWeb,
                            longitude = lonFromWeb,
                            gnPcode = mGnPcode,
                            gnName = mGnName,
                            situationCode = sit,
                            peopleAffected = affCount.coerceAtLeast(1),
                            modifiers = modMap,
                            impactCounts = mapOf("affected" to affCount.coerceAtLeast(1)),
                            photoBase64 = b64Photos.firstOrNull(),
                            photoAttachmentsBase64 = b64Photos
                        )
                        // Retry progress is shown in the web view while the cascade works through its channels.
                        val res = transportCascade.submitReportDraft(dr, SubmitRetryProgressHandler(this@MainActivity))
                        // Progress text is cleared once the cascade returns, whatever the outcome.
                        webRetryProgressText = null
                        webLastReportOutcome = res
                        if (res.success) {
                            // Photos are kept after a failure, so a retry resends them.
                            synchronized(webAttachedPhotos) {
                                webAttachedPhotos.clear()
                            }
                            webToastMessage = res.statusText
                        } else {
                            webToastMessage = res.error ?: res.statusText
                        }
                    } catch (t: Throwable) {
                        // Progress is cleared on an error as well, so the page does not show a
                        // stuck retry message.
                        webRetryProgressText = null
                        webToastMessage = t.message ?: "Report submission failed"
                    }
                    // The push runs on the UI thread after the volatile outcome fields are
                    // written.
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            /**
             * Uses request code 2002, the same code as the native wizard, so onActivityResult
             * handles both alike.
             */
            override fun onPickReportPhoto() {
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        addCategory(android.content.Intent.CATEGORY_OPENABLE)
                        putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    startActivityForResult(
                        android.content.Intent.createChooser(intent, "Select Evidence Photos"),
                        2002
                    )
                } catch (t: Throwable) {
                    // No activity can handle the picker intent
                }
            }

            /**
             * Request code 2003 is shared with the native wizard's camera path.
             */
            override fun onCaptureReportPhoto() {
                try {
                    val intent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(intent, 2003)
                } catch (t: Throwable) {
                    webToastMessage = "Camera unavailable on this device"
                    pushSpatialState()
                }
            }

            /**
             * Clears only the web list. Photos already given to the native wizard stay there.
             */
            override fun onClearReportPhotos() {
                synchronized(webAttachedPhotos) {
                    webAttachedPhotos.clear()
                }
                pushSpatialState()
            }

            /**
             * Builds an aid request from the page's form and the cached place, submits it and
             * saves it locally whatever the result. The missing-incident message is the default
             * text when a thrown error has no message.
             */
            override fun onSubmitAidRequest(jsonPayload: String) {
                Thread {
                    try {
                        val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                        val incId = json.getString("verifiedIncidentId") ?: ""
                        // A blank needCode falls back to the older aidType key.
                        val nCode = json.getString("needCode").orEmpty().ifBlank { json.getString("aidType").orEmpty() }
                        val ben = json.getInt("beneficiaries") ?: 1
                        val urg = json.getString("urgency").orEmpty().ifBlank { "IMMEDIATE" }
                        val nt = json.getString("notes") ?: ""

                        val cCtx = contextRepo.getCachedContext()
                        val pl = cCtx?.place
                        val latitude = currentFix?.latitude ?: pl?.latitude
                        val longitude = currentFix?.longitude ?: pl?.longitude
                        val gnDivision = pl?.gnDivision ?: ""
                        val gnPcode = pl?.gnPcode ?: ""

                        // The location comes from the current fix, else the cached place. GN
                        // fields default to empty strings.
                        val createdReq = AidManager.createAidRequest(incId, nCode, ben, urg, latitude, longitude, gnDivision, gnPcode, nt)
                        val res = transportCascade.submitAidRequest(createdReq)

                        // Saved after the submit returns, whether it succeeded or not. A save
                        // error is caught as the request's error toast.
                        AidManager.saveAidRequest(this@MainActivity, createdReq)

                        webLastAidOutcome = res
                        webToastMessage = if (res.success) "Relief request submitted" else (res.error ?: res.statusText)
                    } catch (t: Throwable) {
                        webToastMessage = t.message ?: "Verified incident required"
                    }
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            override fun onSubmitAidPledge(jsonPayload: String) {
                // Runs on the calling thread, because it only writes local storage. Blank type and
                // quantity default to "SUPPLIES" and "1".
                try {
                    val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                    val ptype = json.getString("pledgeType").orEmpty().ifBlank { "SUPPLIES" }
                    val qty = json.getString("quantity").orEmpty().ifBlank { "1" }
                    val dName = json.getString("donorName").orEmpty()
                    val phn = json.getString("phone").orEmpty()
                    val nt = json.getString("notes").orEmpty()

                    val pledge = AidPledge(
                        pledgeType = ptype,
                        quantityOrCapacity = qty,
                        donorName = dName,
                        contactPhone = phn,
                        notes = nt
                    )
                    // Stored locally only. No transport call is made for pledges here.
                    AidManager.saveAidPledge(this@MainActivity, pledge)
                    webToastMessage = "Aid pledge recorded"
                } catch (t: Throwable) {
                    webToastMessage = t.message ?: "Failed to record pledge"
                }
                pushSpatialState()
            }

            /**
             * Starts the browser-based sign-in. Only a failure to open it is reported. A success
             * continues through handleIncomingIntent.
             */
            override fun onStartGoogleSignIn() {
                val swarmUrl = SwarmNodeRouter.getActiveBaseUrl(this@MainActivity)
                AuthManager.startEdgeBrokeredSignIn(this@MainActivity, swarmUrl).onFailure { thr ->
                    webToastMessage = thr.message ?: "Could not open Google Sign-In"
                    pushSpatialState()
                }
            }

            /**
             * Logs out, resets the profile sync manager's state and pushes, so the page drops
             * signed-in content.
             */
            override fun onSignOut() {
                AuthManager.logout(this@MainActivity)
                CitizenProfileSyncManager.resetForTests()
                webToastMessage = "Signed out"
                pushSpatialState()
            }

            /**
             * Submits GN verification for the signed-in user on a worker thread. Names for the GN,
             * DS and district are looked up from the pcode. Success also pulls the profile again.
             */
            override fun onSubmitOnboarding(jsonPayload: String) {
                Thread {
                    try {
                        val sess = AuthManager.currentSession
                        // Without a session it stops early with a toast. Nothing is parsed or
                        // sent.
                        if (sess == null) {
                            webToastMessage = "Sign in with Google first"
                            runOnUiThread { pushSpatialState() }
                            return@Thread
                        }
                        val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                        val pcode = json.getString("gnPcode") ?: ""
                        val gnUn = GeoUnitsRepository.findGnByPcode(pcode)
                        // The GN's DS and district come from the bundled admin units, as (gn, ds, district).
                        val gnAdmin = GeoUnitsRepository.searchGnsInstant(pcode).firstOrNull { it.first.pcode == gnUn?.pcode }
                        // Consents are always set to true and the step is fixed at 3. An unknown
                        // pcode keeps the pcode but sends empty GN, DS and district names.
                        val od = OnboardingDraft(
                            userId = sess.userId,
                            stage = 3,
                            fullName = json.getString("fullName") ?: "",
                            nicNumber = json.getString("nic") ?: "",
                            dob = json.getString("dob") ?: "",
                            phoneE164 = json.getString("phone") ?: "",
                            district = gnAdmin?.third?.nameEn ?: "",
                            divisionalSecretariat = gnAdmin?.second?.nameEn ?: "",
                            gnDivisionName = gnUn?.nameEn ?: "",
                            gnPcode = pcode,
                            pdpaConsent = true,
                            dataAccuracyAcknowledged = true,
                            permanentAddress = json.getString("address") ?: ""
                        )
                        val swarmUrl = SwarmNodeRouter.getActiveBaseUrl(this@MainActivity)
                        val res = OnboardingManager.submitOnboarding(this@MainActivity, swarmUrl, od, sess)
                        if (res.isSuccess) {
                            webToastMessage = "GN verification submitted"
                            syncSignedInCitizenProfile()
                        }
                        res.exceptionOrNull()?.let { th ->
                            webToastMessage = th.message ?: "Onboarding validation failed"
                        }
                    } catch (t: Throwable) {
                        webToastMessage = t.message ?: "Onboarding error"
                    }
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            /**
             * Sets the tab directly instead of calling navigateTo, then starts a full workspace
             * refresh, which redraws and pushes again once it finishes.
             */
            override fun onOpenFieldWorkspace() {
                if (AuthSessionManager.hasFieldRole()) {
                    // A direct assignment keeps the overlay state unchanged and builds no native
                    // view.
                    activeTab = NavTab.FIELD_MODE
                    refreshFieldWorkspaceAsync()
                    pushSpatialState()
                } else {
                    webToastMessage = "Officer role required for Field Workspace"
                    pushSpatialState()
                }
            }

            override fun onRefreshFieldWorkspace() {
                refreshFieldWorkspaceAsync()
            }

            /**
             * Only stores the selection. The page reflects it after the push.
             */
            override fun onSelectMission(missionId: String) {
                FieldWorkspaceCoordinator.selectedMissionId = missionId
                pushSpatialState()
            }

            /**
             * A blank note from the page becomes "Field check-in". Coordinates come from the
             * current fix and may be null.
             */
            override fun onSubmitMissionCheckin(missionId: String, statusCode: String, note: String) {
                Thread {
                    val cLoc = currentFix
                    val tx = transportCascade.submitMissionCheckin(
                        missionId,
                        statusCode,
                        note.ifBlank { "Field check-in" },
                        cLoc?.latitude,
                        cLoc?.longitude
                    )
                    webToastMessage = if (tx.success) "Check-in: ${tx.statusText}" else (tx.error ?: "Check-in failed")
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            /**
             * Sends the decision with the voter page value. A blank note gets a default that
             * includes the decision code.
             */
            override fun onSubmitGnDecision(citizenId: String, decision: String, notes: String, votersPage: String) {
                Thread {
                    val tx = transportCascade.submitGnDecision(
                        citizenId,
                        decision,
                        notes.ifBlank { "Field GN verification ($decision)" },
                        votersPage
                    )
                    webToastMessage = if (tx.success) tx.statusText else (tx.error ?: "GN decision failed")
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            /**
             * Same shelter choice as the native Field Mode action: ShelterManager's first shelter,
             * then the nearest stored one, with field-by-field fallbacks.
             */
            override fun onSubmitShelterSync() {
                Thread {
                    val cLoc = currentFix
                    val near = if (cLoc != null) shelterRepo.getNearestShelters(cLoc.latitude, cLoc.longitude).firstOrNull() else shelterRepo.getAllShelters().firstOrNull()
                    // The first shelter in ShelterManager.SHELTERS is preferred over the
                    // location-based pick.
                    val shLocal = ShelterManager.SHELTERS.firstOrNull()
                    val sid = shLocal?.id ?: near?.id
                    if (sid.isNullOrBlank()) {
                        webToastMessage = "No certified shelter loaded to sync"
                    } else {
                        val occ = shLocal?.currentOccupancy ?: (near?.currentOccupancy ?: 0)
                        val capv = shLocal?.capacity ?: (near?.capacity ?: 0)
                        val stat = shLocal?.openStatus ?: (near?.routeStatus ?: "open")
                        val tx = transportCascade.submitShelterOccupancySync(sid, occ, capv, stat)
                        webToastMessage = if (tx.success) "Shelter synced: ${tx.statusText}" else (tx.error ?: "Shelter sync failed")
                    }
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            override fun onSetTransportTier(tierName: String) {
                // Tier names are matched without regard to case. An unknown name selects
                // AUTO_CASCADE.
                val parsedTier = SwarmNodeRouter.TransportTier.entries.firstOrNull { it.name.equals(tierName, ignoreCase = true) } ?: SwarmNodeRouter.TransportTier.AUTO_CASCADE
                SwarmNodeRouter.setPreferredTransportTier(this@MainActivity, parsedTier)
                webToastMessage = "Transport set: ${parsedTier.shortPill}"
                pushSpatialState()
            }

            /**
             * Flushes the outbox on demand. A zero count still reports that the check ran.
             */
            override fun onFlushOutbox() {
                Thread {
                    val succ = transportCascade.flushPendingReports()
                    webToastMessage = if (succ > 0) "Dispatched $succ queued frame(s)" else "Outbox check complete"
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            override fun onCheckAppUpdate(force: Boolean) {
                runAppUpdateCheck(force)
            }

            /**
             * The download is delegated to AppUpdateChecker with the URL from the page.
             */
            override fun onDownloadApk(url: String) {
                AppUpdateChecker.launchApkDownload(this@MainActivity, url)
            }

            /**
             * Refreshes everything at once: a fresh fix, the context with completion handlers,
             * every pin, the profile, then node discovery, relay numbers and the outbox flush on a
             * worker thread. It ends with a toast and a status repaint.
             */
            override fun onForceRefreshAll() {
                if (this@MainActivity::locationProvider.isInitialized && locationProvider.hasLocationPermission()) {
                    locationProvider.refreshNow()?.let { fresh ->
                        currentFix = fresh
                        reportWizardInstance?.updateActiveFix(fresh)
                    }
                    locationProvider.start()
                }
                // Uses the fix just stored, else the provider's last known fix. Without either, it
                // falls back to the cached place coordinates.
                val fresh = currentFix ?: (if (this@MainActivity::locationProvider.isInitialized) locationProvider.getLastKnownFix() else null)
                if (fresh != null) {
                    lastContextFetchFix = fresh
                    lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                    val (lat, lon) = fresh.rounded(6)
                    PublicContextManager.fetchContext(lat, lon, applicationContext, onComplete = ForceRefreshAllCompletion(this@MainActivity))
                } else {
                    // A cached place at exactly 0.0 counts as unknown, and the context fetch is
                    // then skipped entirely.
                    val cached = contextRepo.getCachedContext()
                    val lat = cached?.place?.latitude?.takeIf { it != 0.0 }
                    val lon = cached?.place?.longitude?.takeIf { it != 0.0 }
                    if (lat != null && lon != null) {
                        PublicContextManager.fetchContext(lat, lon, applicationContext, onComplete = ForceRefreshAllCompletionSecond(this@MainActivity))
                    }
                }

                // Forced, so pins refresh even if they were refreshed seconds ago.
                refreshAllPinnedPlacesOnline(true)
                syncSignedInCitizenProfile()

                // The steps run in order inside one try, so an exception stops the remaining
                // steps. The toast and the repaint still follow.
                Thread {
                    try {
                        SwarmNodeRouter.discoverDirectoryFromSeeds(applicationContext)
                        SwarmNodeRouter.fetchBootstrap(applicationContext)
                        RelayNumbersManager.fetchAndVerifyRelayNumbers(this@MainActivity)
                        transportCascade.flushPendingReports()
                    } catch (_: Throwable) {}
                    runOnUiThread {
                        webToastMessage = "Live telemetry & watchlists refreshed"
                        updateStatusStrip()
                        pushSpatialState()
                    }
                }.start()
            }

            /**
             * Refreshes one pin without the bulk throttle.
             */
            override fun onRefreshPinnedPlace(pinId: String) {
                refreshSinglePinnedPlace(pinId)
            }

            /**
             * User-initiated, so a fully refused set opens the settings page, and an all-granted
             * state shows a confirmation toast.
             */
            override fun onRequestAppPermissions() {
                requestMissingAppPermissions(true)
            }
        }
    }
}
