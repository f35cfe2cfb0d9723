package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.view.View
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.LocationProvider

class MainActivity : Activity() {

    private var currentFix: LocationFix? = null
    lateinit var locationProvider: LocationProvider
    val contextRepo = lk.gov.dmc.sldms.mobile.data.ContextRepository()
    val pinnedRepo = lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository()

    private var lastContextFetchFix: LocationFix? = null
    private var lastContextFetchEpochSec: Long = 0L

    internal var reportWizardInstance: lk.gov.dmc.sldms.mobile.ui.ReportWizard? = null

    // Automatic network-restoration transmission tracking
    @Volatile
    private var wasNetworkConnected: Boolean = false
    @Volatile
    private var lastNetworkRestoreMs: Long = 0L
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    // Signature of the last rendered context, used to skip redundant re-renders
    private var lastRenderedContextSignature: String? = null

    // In-App Alert Banner Container
    private lateinit var alertBannerStrip: android.widget.LinearLayout
    private lateinit var tvAlertBannerText: android.widget.TextView
    private var activeBannerKey: String? = null
    private var activeBannerText: String? = null
    /**
     * Dismissals are held only in memory and apply only to the banner.
     */
    private val dismissedBannerKeys = mutableSetOf<String>()
    private var isKeyboardVisible: Boolean = false

    // Navigation state
    var activeTab: NavTab = NavTab.HOME
        private set
    var activeOverlay: OverlayScreen = OverlayScreen.NONE
        private set

    enum class NavTab {
        HOME, WEATHER, SHELTERS, REPORT, AID, ACCOUNT, FIELD_MODE
    }

    enum class OverlayScreen {
        NONE, PIN_LOCATION, ONBOARDING, SIGN_IN, WEATHER_DETAIL, HAZARD_TREND_DETAIL, SEVEN_DAY_FORECAST
    }

    /**
     * Iterates through current public alerts, fires single-instance system notifications and updates the in-app alert banner.
     */
    private fun checkAndNotifyHazards() {
        val cur = contextRepo.getCachedContext()
        val pins = pinnedRepo.getPinnedPlaces()
        
        // 1. Discover all active hazard candidates
        val allActive = PublicContextManager.collectActiveHazardCandidates(cur, pins, emptySet())
        
        // 2. Fire notifications for first-seen hazards exactly once
        val newlyTriggered = allActive.filter { recordNotifiedHazardKey(it.notificationKey) }
        if (newlyTriggered.isNotEmpty()) {
            // The keys are persisted before anything is posted, and only when at least one is new.
            persistNotifiedHazardKeys()
            
            // Group by location slot so each slot gets a single notification
            val groupedBySlot = newlyTriggered.groupBy { it.slotKey }
            for ((slotKey, items) in groupedBySlot) {
                val first = items.first()
                // Three new hazards in one slot give "<first title> (+2 more)". The body always
                // comes from the first item only.
                val title = if (items.size > 1) "${first.title} (+${items.size - 1} more)" else first.title
                postSystemHazardNotification(slotKey, title, first.body)
            }
        }

        // 3. Continuously update top-screen banner with active, non-dismissed warnings
        val visibleCandidates = PublicContextManager.collectActiveHazardCandidates(cur, pins, dismissedBannerKeys)
        val topBanner = visibleCandidates.firstOrNull()

        if (topBanner != null) {
            activeBannerKey = topBanner.bannerKey
            activeBannerText = topBanner.combinedText
            tvAlertBannerText.text = topBanner.combinedText
            // While the keyboard is up, the text still updates but the strip is not made visible.
            // The empty case below hides it regardless.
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
     * This map is keyed by slot key, and access to it is synchronized on the map itself.
     */
    private val lastSlotNotifyMs = mutableMapOf<String, Long>()

    private fun postSystemHazardNotification(slotKey: String, title: String, body: String) {
        try {
            val nowMs = System.currentTimeMillis()
            // At most one notification per slot every 5 seconds
            synchronized(lastSlotNotifyMs) {
                val prevMs = lastSlotNotifyMs[slotKey] ?: 0L
                // prevMs defaults to 0, so a slot's first post always passes. A second post within
                // 5000 ms is dropped. Its hazard keys were already recorded as notified, so the
                // dropped alert is not retried.
                if (nowMs - prevMs < 5000L) {
                    return
                }
                lastSlotNotifyMs[slotKey] = nowMs
            }

            val nm = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return
            val channelId = "sldms_hazard_alerts_v3"
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val ch = NotificationChannel(channelId, "SL-DMS Real-Time Hazard Alerts", importance)
            nm.createNotificationChannel(ch)

            val builder = Notification.Builder(this, channelId)
            // LOCAL always gets id 4100. Other slots get 4200 plus the low 12 bits of the key's
            // hash, so 4200..8295. Reposting a slot replaces its earlier notification, and two
            // slots whose masked hashes match also replace each other.
            val stableId = if (slotKey == "LOCAL") 4100 else 4200 + (slotKey.hashCode() and 0xFFF)
            builder
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
            nm.notify(stableId, builder.build())
        } catch (e: Throwable) {}
    }

    private fun registerNetworkCallback() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    val nowMs = System.currentTimeMillis()
                    // This runs only when going from disconnected to connected, and at least 15 s
                    // after the last handled restore. The flag is set true either way, so repeated
                    // onAvailable calls for extra networks are ignored.
                    val shouldHandle = !wasNetworkConnected && (nowMs - lastNetworkRestoreMs >= 15000L)
                    wasNetworkConnected = true
                    if (shouldHandle) {
                        lastNetworkRestoreMs = nowMs
                        handleNetworkRestored()
                    }
                }
                override fun onLost(network: android.net.Network) {
                    // Another network may still be up, so connectivity is re-read rather than
                    // forced to false.
                    wasNetworkConnected = EmergencyDispatchManager.isNetworkConnected(this@MainActivity)
                }
            }
            networkCallback = cb
            // Only networks with the internet capability trigger these callbacks.
            val req = android.net.NetworkRequest.Builder().addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            cm.registerNetworkCallback(req, cb)
        } catch (e: Throwable) {
        }
    }

    private fun handleNetworkRestored() {
        val activity = this
        Thread {
            try {
                RelayNumbersManager.fetchAndVerifyRelayNumbers(activity)
            } catch (e: Throwable) {}
            var flushed = 0
            try {
                flushed = activity.transportCascade.flushPendingReports()
            } catch (e: Throwable) {}
            // locationProvider is lateinit. The isInitialized check avoids an exception if this
            // runs before initLocation.
            var fix = activity.currentFix ?: if (activity::locationProvider.isInitialized) activity.locationProvider.getLastKnownFix() else null
            if (fix != null) {
                // Fetch bookkeeping is updated so the location throttle below treats this as a
                // fresh fetch.
                activity.lastContextFetchFix = fix
                activity.lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                val (lat, lon) = fix.rounded(6)
                PublicContextManager.fetchContext(lat, lon, activity.applicationContext)
            }
            activity.refreshAllPinnedPlacesOnline()
            // The final count is copied to a val for the UI-thread lambda.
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
                // A re-render happens only with no overlay open, on a context-driven tab, and when
                // the rendered signature actually changed.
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

    fun triggerEmnetContextPull() {
        val dispatchPull = {
            val fix = currentFix ?: if (::locationProvider.isInitialized) locationProvider.getLastKnownFix() else null
            val pins = pinnedRepo.getPinnedPlaces().map { it.gnPcode }
            val (sent, frame) = PublicContextManager.requestContextViaEmnetSms(
                context = this,
                latitude = fix?.latitude,
                longitude = fix?.longitude,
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

        // When a SIM must be chosen, sending waits for the prompt's callback. Otherwise it goes
        // out at once.
        if (lk.gov.dmc.sldms.mobile.core.SimSelectionHelper.needsInteractiveSimPrompt(this)) {
            lk.gov.dmc.sldms.mobile.core.SimSelectionHelper.ensureSimSelectedOrPrompt(this, true) { dispatchPull() }
        } else {
            dispatchPull()
        }
    }

    private fun initLocation() {
        PublicContextManager.addListener { resp ->
            if (resp != null) {
                val fix = currentFix
                // With no fix yet, the context is converted using 0.0, 0.0.
                val domainCtx = PublicContextManager.toDomainContext(resp, fix?.latitude ?: 0.0, fix?.longitude ?: 0.0)
                contextRepo.updateContext(domainCtx)

                // Sync the context's shelters into the shelter repository.
                shelterRepo.syncAuthoritativeShelters(
                    domainCtx.shelters,
                    PublicContextManager.isOffline,
                    this@MainActivity
                )

                RelayNumbersManager.saveVerifiedContextRelayNumbers(
                    context = this@MainActivity,
                    contextCallNumbers = domainCtx.relayNumbers
                )
                
                // Hazard checks and view changes touch UI widgets, so they are posted to the main
                // thread.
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

        locationProvider = lk.gov.dmc.sldms.mobile.core.LocationProvider(this)
        locationProvider.addLocationListener { fix ->
            currentFix = fix
            reportWizardInstance?.updateActiveFix(fix)
            val (lat, lon) = fix.rounded(6)

            // With no cached context yet, build one from the offline place resolver
            if (contextRepo.getCachedContext() == null) {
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
            // A fetch is due when there is no previous fetch point or the fix has moved at least
            // 0.2 km (200 m). This keeps GPS jitter from triggering fetches.
            val movedSignificantly = prevFetchFix == null || haversineKm(fix, prevFetchFix) >= 0.2
            // While offline, a retry is allowed every 20 s even without movement.
            val offlineRetryDue = PublicContextManager.isOffline && (nowSec - lastContextFetchEpochSec >= 20)

            if (PublicContextManager.getCurrentContext() == null || movedSignificantly || offlineRetryDue) {
                // The fetch point and time are recorded before fetching, so the next fix compares
                // against this one.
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

        // Permissions are requested before the provider starts delivering fixes.
        requestMissingAppPermissions(userInitiated = false)
        locationProvider.start()

        val activity = this
        Thread {
            try {
                RelayNumbersManager.fetchAndVerifyRelayNumbers(activity)
            } catch (e: Throwable) {}
        }.start()
    }

}
