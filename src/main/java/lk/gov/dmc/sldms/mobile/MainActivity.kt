package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import lk.gov.dmc.sldms.mobile.core.CascadeChannel
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.LocationProvider
import lk.gov.dmc.sldms.mobile.core.TransmissionResult
import lk.gov.dmc.sldms.mobile.core.TransportCascade
import lk.gov.dmc.sldms.mobile.data.ContextRepository
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.ReportRepository
import lk.gov.dmc.sldms.mobile.data.ShelterRepository
import lk.gov.dmc.sldms.mobile.ui.AidScreen
import lk.gov.dmc.sldms.mobile.ui.ReportWizard

class MainActivity : Activity() {

    // ================= Navigation State =================
    enum class NavTab { HOME, WEATHER, SHELTERS, REPORT, AID, ACCOUNT, FIELD_MODE }
    /**
     * NONE means no overlay is shown. The bottom nav is only restored in that state.
     */
    enum class OverlayScreen { NONE, PIN_LOCATION, ONBOARDING, SIGN_IN, WEATHER_DETAIL, HAZARD_TREND_DETAIL, SEVEN_DAY_FORECAST }

    var activeTab = NavTab.HOME
    var activeOverlay = OverlayScreen.NONE

    private var activeLang = "EN"

    // ================= Location =================
    lateinit var locationProvider: LocationProvider

    private var currentFix: LocationFix? = null

    // ================= Repositories =================
    val contextRepo = ContextRepository()
    val pinnedRepo = PinnedPlacesRepository()
    val shelterRepo = ShelterRepository()
    val reportRepo = ReportRepository()
    /**
     * Built on first access, so the cascade is created after the activity exists and shares its
     * reportRepo.
     */
    val transportCascade: TransportCascade by lazy {
        TransportCascade(this, reportRepo = reportRepo)
    }

    // ================= Background Threads & State =================
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The values are compared against HAZARD_NOTIF_TTL_SEC, which is 24 × 3600 = 86400 seconds.
     */
    private val notifiedHazardKeys = mutableMapOf<String, Long>()
    private val lastSlotNotifyMs = mutableMapOf<String, Long>()
    private val dismissedBannerKeys = mutableSetOf<String>()

    private var lastContextFetchFix: LocationFix? = null
    private var lastContextFetchEpochSec: Long = 0L
    private var lastRenderedContextSignature: String? = null

    /**
     * Starts true and is overwritten in onCreate with the real state before the network callback
     * is registered.
     */
    @Volatile private var wasNetworkConnected = true

    /** Time of the last network-restore handling, in milliseconds. */
    @Volatile private var lastNetworkRestoreMs: Long = 0L

    /** Time of the last pinned-place refresh, in milliseconds. */
    @Volatile private var lastPinRefreshEpochMs: Long = 0L

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var smsStatusReceiverRegistered = false

    // Header and navigation views
    private var tvAppTitle: TextView? = null
    private var tvAppSubtitle: TextView? = null
    private var btnLangEn: Button? = null
    private var btnLangSi: Button? = null
    private var btnLangTa: Button? = null
    private var navAlerts: Button? = null
    private var navShelters: Button? = null
    private var navReport: Button? = null
    private var navIdentity: Button? = null
    private var navHotlines: Button? = null

    // Status strip and banner views
    private var tvNetStatus: TextView? = null
    private var tvGpsPill: TextView? = null
    private var btnHeaderHotline: Button? = null
    private lateinit var alertBannerStrip: LinearLayout
    private var tvAlertBannerText: TextView? = null
    private var btnAlertBannerDismiss: TextView? = null
    private lateinit var bottomNav: LinearLayout
    private var contentContainer: FrameLayout? = null

    // Status tracking
    private var activeBannerKey: String? = null
    private var activeBannerText: String? = null
    private var isKeyboardVisible = false

    // WebView Spatial Shell
    private var spatialWebShell: SpatialGlassWebShell? = null
    @Volatile private var webLastReportOutcome: TransmissionResult? = null
    @Volatile private var webLastAidOutcome: TransmissionResult? = null
    @Volatile private var webToastMessage: String? = null
    @Volatile private var webRetryProgressText: String? = null
    private val webAttachedPhotos = mutableListOf<ByteArray>()

    // Live screen instances that receive transmission updates
    private var reportWizardInstance: ReportWizard? = null
    private var aidScreenInstance: AidScreen? = null

    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    // Receives sent/delivered broadcasts for report SMS messages
    private val smsStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without an action are ignored.
            val action = intent?.action ?: return
            val reportId = intent.getStringExtra("extra_report_id")
            val relayNumber = intent.getStringExtra("extra_relay_number")
            val smsBody = intent.getStringExtra("extra_sms_body")
            if (action == "lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_SENT") {
                // Without a report id, the dispatch manager is skipped, but the wizard is still
                // told the result.
                if (!reportId.isNullOrBlank()) {
                    EmergencyDispatchManager.handleSmsSentResult(this@MainActivity, reportId, resultCode, smsBody = smsBody)
                }
                if (resultCode == Activity.RESULT_OK) {
                    reportWizardInstance?.onCarrierSmsResult(reportId, true, relayNumber, smsBody)
                } else {
                    // Result codes other than 1 to 4 are shown as the raw number.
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
                if (!reportId.isNullOrBlank()) {
                    EmergencyDispatchManager.handleSmsDeliveredResult(this@MainActivity, reportId, resultCode)
                }
                // A failed delivery report is not forwarded to the wizard; only successful
                // delivery is.
                if (resultCode == Activity.RESULT_OK) {
                    reportWizardInstance?.onCarrierSmsResult(reportId, true, relayNumber, smsBody)
                }
            }
        }
    }

    // Applies context updates from SMS acknowledgements and refreshes the UI
    private val smsAckListener: (SwarmNodeRouter.DmsSmsAckRecord) -> Unit = { ackRec ->
        val raw = ackRec.ackMessage
        if (ackRec.sentData.startsWith("SD:CTX_SYNC") ||
            ackRec.sentData.startsWith("SLDMS1|ACK|CTX|", ignoreCase = true)
        ) {
            // CTX_SYNC acks reuse the context already held by PublicContextManager. Other ack
            // types have their payload applied first, and a null result skips the repository
            // updates.
            val updated = if (ackRec.sentData.startsWith("SD:CTX_SYNC")) {
                PublicContextManager.currentContext
            } else {
                PublicContextManager.applyEmnetSmsContextAck(raw, pinnedRepo, this@MainActivity)
            }
            if (updated != null) {
                val fix = currentFix
                val domainCtx = PublicContextManager.toDomainContext(
                    updated, fix?.latitude ?: 0.0, fix?.longitude ?: 0.0
                )
                contextRepo.updateContext(domainCtx)
                shelterRepo.syncAuthoritativeShelters(domainCtx.shelters, PublicContextManager.isOffline, this@MainActivity)
            }
        }
        runOnUiThread {
            if (ackRec.sentData.startsWith("SD:RECEIPT") ||
                ackRec.sentData.startsWith("SD1#") ||
                ackRec.sentData.startsWith("SLDMS1|INC|")
            ) {
                val okRes = TransmissionResult(
                    true, CascadeChannel.SMS_RELAY, message = "Sent by SMS \u00b7 Verified DMS Receipt"
                )
                webLastReportOutcome = okRes
                reportWizardInstance?.updateTransmissionOutcome(okRes)
            }
            checkAndNotifyHazards()
            updateStatusStrip()
            // Context-driven tabs are redrawn only when no overlay covers them.
            if (activeOverlay == OverlayScreen.NONE &&
                (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER || activeTab == NavTab.SHELTERS)
            ) {
                // Clearing the signature forces navigateTo to re-render even if the context looks
                // unchanged.
                lastRenderedContextSignature = null
                navigateTo(activeTab)
            }
            pushSpatialState()
        }
    }

    // Every 15 seconds while online: refresh context, pinned places and flush queued reports
    private val realTimeMonitorRunnable = object : Runnable {
        override fun run() {
            if (EmergencyDispatchManager.isNetworkConnected(this@MainActivity)) {
                // The lateinit check guards against reading locationProvider before it is
                // assigned. Without permission, the last known fix is reused.
                val fix = if (this@MainActivity::locationProvider.isInitialized && locationProvider.hasLocationPermission()) {
                    // A null refresh falls back to the last fix. When both are null, no context
                    // fetch happens but pins and queued reports are still handled.
                    locationProvider.refreshNow() ?: currentFix
                } else {
                    currentFix
                }
                if (fix != null) {
                    currentFix = fix
                    lastContextFetchFix = fix
                    // Stored in seconds, unlike the millisecond timestamps kept elsewhere in this
                    // class.
                    lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                    val (lat, lon) = fix.rounded(6)
                    PublicContextManager.fetchContext(lat, lon, applicationContext)
                }
                refreshAllPinnedPlacesOnline()
                // Flushing queued reports runs on its own thread. Results touch views and Toast
                // only through runOnUiThread.
                Thread {
                    val flushed = transportCascade.flushPendingReports()
                    if (flushed > 0) {
                        runOnUiThread {
                            reportWizardInstance?.updateTransmissionOutcome(
                                TransmissionResult(true, CascadeChannel.DATA, message = "Sent")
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
            // Reposts itself on every run, online or not, so the 15-second loop keeps going until
            // its callbacks are removed from the handler.
            mainHandler.postDelayed(this, 15_000L)
        }
    }

    private companion object {
        // TTL for hazard notification debounce (24 hours).
        const val HAZARD_NOTIF_TTL_SEC = 24 * 3600L
    }

    private fun haversineKm(a: LocationFix, b: LocationFix): Double =
        PublicContextManager.haversineDistanceKm(a.latitude, a.longitude, b.latitude, b.longitude)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        GeoUnitsRepository.initialize(this)

        StitchThemeManager.init(this)
        // Load persisted swarm relay nodes
        SwarmNodeRouter.loadPersistedKnownNodes(this)
        // Kept uppercase here; the profile push lowercases it.
        activeLang = StitchThemeManager.currentLang.uppercase()

        initViews()
        setupListeners()
        setupKeyboardVisibilityGuard()
        registerSmsSentStatusReceiver()

        // Restore persisted session state (pinned places, shelter reports, notified events)
        pinnedRepo.loadFromPreferences(this)
        // Push the citizen profile whenever pins change
        pinnedRepo.setOnPinsMutated {
            CitizenProfileSyncManager.pushProfileAsync(pinnedRepo, activeLang.lowercase(), this@MainActivity)
        }
        shelterRepo.loadFromPreferences(this)
        loadNotifiedHazardKeys()

        // Anchor the online/offline transition state before any callbacks fire
        wasNetworkConnected = EmergencyDispatchManager.isNetworkConnected(this)

        // Wire SMS ACK listener
        synchronized(SwarmNodeRouter) {
            if (!SwarmNodeRouter.ackListeners.contains(smsAckListener)) {
                SwarmNodeRouter.ackListeners.add(smsAckListener)
            }
        }

        initLocation()

        // Background swarm directory discovery and bootstrap
        Thread {
            SwarmNodeRouter.discoverDirectoryFromSeeds(applicationContext)
            SwarmNodeRouter.fetchBootstrap(applicationContext)
        }.start()

        registerNetworkCallback()

        // Immediate pin refresh on launch
        refreshAllPinnedPlacesOnline(force = true)

        // Start the real-time monitor
        mainHandler.postDelayed(realTimeMonitorRunnable, 15_000)

        checkOnboardingAndLaunch()

        syncSignedInCitizenProfile()

        runAppUpdateCheck(force = false)

        mountSpatialGlassShell()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sync the night-mode flag and redraw the system bars.
        StitchThemeManager.updateSystemNightFromContext(this)
        applySystemBarAppearance()
        pushSpatialState()
    }

    // Hides the banner and bottom navigation while the soft keyboard is open
    private fun setupKeyboardVisibilityGuard() {
        val rootView = window?.decorView ?: return
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            // Uses the decor's root view height when available and falls back to the decor view
            // itself.
            val screenHeight = rootView.rootView?.height ?: rootView.height
            // A zero height before the first layout would make the ratio meaningless, so that pass
            // is skipped.
            if (screenHeight <= 0) return@OnGlobalLayoutListener

            val keypadHeight = screenHeight - r.bottom
            // The keyboard counts as open once the hidden strip below the visible frame exceeds
            // 16% of the screen height. For example, on a 2400 px screen with a visible bottom of
            // 1700 px, the strip is 700 px, which is above 384 px, so it counts as open.
            val nowOpen = keypadHeight > screenHeight * 0.16
            // Views are only toggled when the open/closed state flips, so repeated layout passes
            // with the same state change nothing.
            if (nowOpen != isKeyboardVisible) {
                isKeyboardVisible = nowOpen
                if (nowOpen) {
                    alertBannerStrip.visibility = View.GONE
                    bottomNav.visibility = View.GONE
                } else {
                    // When the keyboard closes, the banner returns only if it still has text. The
                    // bottom nav returns only with no overlay and outside field mode.
                    if (!activeBannerText.isNullOrBlank()) alertBannerStrip.visibility = View.VISIBLE
                    if (activeOverlay == OverlayScreen.NONE && activeTab != NavTab.FIELD_MODE) {
                        bottomNav.visibility = View.VISIBLE
                    }
                }
            }
        }
        globalLayoutListener = listener
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

}
