package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.LocationProvider
import lk.gov.dmc.sldms.mobile.core.LocationState
import lk.gov.dmc.sldms.mobile.data.ContextRepository
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.ReportRepository
import lk.gov.dmc.sldms.mobile.ui.ReportWizard
import lk.gov.dmc.sldms.mobile.widgets.TightLineBreakFormatter

class MainActivity : Activity() {

    private var activeBannerText: String? = null
    private lateinit var alertBannerStrip: LinearLayout
    private lateinit var btnLangEn: Button
    private var isKeyboardVisible = false
    private var lastRenderedContextSignature: String? = null
    private lateinit var navAlerts: Button
    private lateinit var navHotlines: Button
    private lateinit var navIdentity: Button
    private lateinit var navReport: Button
    private lateinit var navShelters: Button
    private lateinit var tvAlertBannerText: TextView
    private lateinit var tvAppSubtitle: TextView
    private lateinit var tvGpsPill: TextView
    private lateinit var tvNetStatus: TextView

    @Volatile
    private var webToastMessage: String? = null
    private val contextRepo = ContextRepository()
    private val pinnedRepo = PinnedPlacesRepository()
    private val reportRepo = ReportRepository()
    internal var reportWizardInstance: ReportWizard? = null

    lateinit var locationProvider: LocationProvider
    // Last fresh GPS fix obtained on resume.
    private var currentFix: LocationFix? = null

    // Re-fetch only when GPS drift exceeds this.
    private val GPS_REFETCH_DISTANCE_KM = 0.25

    /**
     * This is the fix at which context was last fetched, the baseline for the drift check in
     * onResume.
     */
    private var lastContextFetchFix: LocationFix? = null
    private var lastContextFetchEpochSec: Long = 0L

    // Bottom-nav tabs and full-screen overlays shown over the active tab.
    enum class NavTab { HOME, WEATHER, SHELTERS, REPORT, AID, ACCOUNT, FIELD_MODE }

    enum class OverlayScreen { NONE, PIN_LOCATION, ONBOARDING, SIGN_IN, WEATHER_DETAIL, HAZARD_TREND_DETAIL, SEVEN_DAY_FORECAST }

    var activeTab: NavTab = NavTab.HOME
        private set

    var activeOverlay: OverlayScreen = OverlayScreen.NONE
        private set

    // Current selected language
    private var activeLang = "EN"

    // Styles the bottom nav "pill" so the active tab is an unambiguous filled blue with
    // white text — every tab references the shared bg_button_primary gradient so a visual
    // sweep instantly shows which tab is active.
    private fun updateNavPillStyles(selected: MainActivity.NavTab) {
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

        // AID and FIELD_MODE have no pill, so selecting either leaves every pill inactive.
        for ((t, pill) in pillMap) {
            // Clearing the state list animator and elevation keeps a pill from lifting or casting
            // a shadow when pressed.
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
        // The cycle is EN → SI → TA → EN, and any other value falls back to EN.
        val nextLang = when (activeLang) {
            "EN" -> "SI"
            "SI" -> "TA"
            else -> "EN"
        }
        setLanguage(nextLang)
    }

    private fun setLanguage(lang: String) {
        activeLang = lang
        // The managers receive lowercase codes, while activeLang keeps the uppercase form.
        StitchThemeManager.setLanguage(this, lang.lowercase())
        CitizenProfileSyncManager.pushProfileAsync(pinnedRepo, lang.lowercase(), this)
        // The label shows the current language followed by the one the next tap switches to.
        btnLangEn.text = when (lang) {
            "SI" -> "සිං · TA"
            "TA" -> "தமிழ் · EN"
            else -> "EN · සිං"
        }
        // The tab is re-rendered in the new language only when no overlay is showing, so an open
        // overlay is not replaced.
        if (activeOverlay == OverlayScreen.NONE) navigateTo(activeTab)
    }

    /** Pulls the signed-in citizen's profile and applies its preferred language. */
    fun syncSignedInCitizenProfile() {
        CitizenProfileSyncManager.pullProfileAsync(pinnedRepo, reportRepo, this) { snapshot ->
            if (snapshot == null) return@pullProfileAsync
            // The callback may arrive off the main thread, so view changes are posted to it.
            runOnUiThread {
                val remoteLang = snapshot.preferredLang.uppercase()
                // Only the three known codes are accepted. Unlike setLanguage, this path neither
                // calls StitchThemeManager nor pushes the profile, so the pulled value is not sent
                // back.
                if (remoteLang in listOf("EN", "SI", "TA") && remoteLang != activeLang) {
                    activeLang = remoteLang
                    btnLangEn.text = when (remoteLang) {
                        "SI" -> "සිං · TA"
                        "TA" -> "தமிழ் · EN"
                        else -> "EN · සිං"
                    }
                }
                refreshAllPinnedPlacesOnline()
                // Of the tabs, only ACCOUNT and WEATHER are re-rendered, and only when no overlay
                // covers them.
                if (activeOverlay == OverlayScreen.NONE &&
                    (activeTab == NavTab.ACCOUNT || activeTab == NavTab.WEATHER)
                ) {
                    navigateTo(activeTab)
                }
            }
        }
    }

    fun runAppUpdateCheck(force: Boolean) {
        AppUpdateChecker.checkAsync(this, force) { result ->
            val latest = result.latestApk
            if (result.updateAvailable && latest != null) {
                activeBannerText =
                    AppUpdateChecker.formatUpdateBannerText(latest)
                tvAlertBannerText.text = TightLineBreakFormatter.tighten(activeBannerText!!)
                tvAlertBannerText.setOnClickListener {
                    AppUpdateChecker.showUpdateDialog(this, latest)
                }
                // The banner stays hidden while the keyboard is up.
                if (!isKeyboardVisible) alertBannerStrip.visibility = View.VISIBLE
                // The banner is set on every result that has an update, but the dialog appears
                // only when the check was not throttled or was forced.
                if (!result.throttled || force) {
                    AppUpdateChecker.showUpdateDialog(this, latest)
                }
                if (activeOverlay == OverlayScreen.NONE && activeTab == NavTab.ACCOUNT) {
                    navigateTo(NavTab.ACCOUNT)
                }
            } else if (force) {
                // A reported error takes precedence over the up-to-date message. Both appear only
                // on a forced check.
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
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    // Paints the network status, GPS pill and location subtitle of the top bar
    internal fun updateStatusStrip() {
        val activeContext = contextRepo.getCachedContext()
        val isOffline = PublicContextManager.isOffline()

        // 1. Network & Offline Status
        if (isOffline) {
            val lastSync = PublicContextManager.getOfflineRelativeTime() ?: "Offline"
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
                // A last known fix is shown only if isFresh(900) holds; otherwise the subtitle
                // still reads as locating.
                if (last != null && last.isFresh(900)) {
                    // Four decimals is about 11 m; for example, 6.927123 is shown as 6.9271.
                    tvAppSubtitle.text = String.format("GPS: %.4f, %.4f", last.latitude, last.longitude)
                } else {
                    tvAppSubtitle.text = "Locating..."
                }
            }
            is LocationState.ActiveFix -> {
                // The GN division and district name are preferred, and coordinates are used when
                // there is no context or no place.
                if (activeContext != null) {
                    val place = activeContext.place
                    if (place != null) {
                        if (PublicContextManager.isOffline()) {
                            val cachedTime = PublicContextManager.getOfflineRelativeTime() ?: "Offline"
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

    override fun onResume() {
        super.onResume()
        /*
         * Force-refresh location when permission is held. A fresh fix is stored,
         * handed to the report wizard and may trigger a network context re-fetch.
         */
        if (this::locationProvider.isInitialized && locationProvider.hasLocationPermission()) {
            // A null result leaves currentFix, the wizard and the context as they were.
            val fresh = locationProvider.refreshNow()
            if (fresh != null) {
                currentFix = fresh
                reportWizardInstance?.updateActiveFix(fresh)
                // Re-fetch network context only when the movement warrants it, or when
                // there is no current context yet, or we are offline, or nothing was
                // fetched before.
                val needsRefetch = PublicContextManager.currentContext == null ||
                    PublicContextManager.isOffline() ||
                    lastContextFetchFix == null ||
                    haversineKm(fresh, lastContextFetchFix!!) >= GPS_REFETCH_DISTANCE_KM
                // The null check on lastContextFetchFix comes before haversineKm, so the `!!`
                // never sees null. With the 0.25 km threshold, a 200 m move keeps the current
                // context and a 250 m move re-fetches it.
                if (needsRefetch) {
                    // The baseline is stored before fetchContext is called, so later drift is
                    // measured from this fix whatever the fetch returns.
                    lastContextFetchFix = fresh
                    lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                    // Round to 6 decimal places before fetching.
                    val (rLat, rLon) = fresh.rounded(6)
                    PublicContextManager.fetchContext(rLat, rLon, applicationContext)
                }
            }
        }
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

        if (activeOverlay == OverlayScreen.NONE && (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER || activeTab == NavTab.SHELTERS)) {
            // The tab is re-rendered only when the context signature changed.
            // lastRenderedContextSignature starts as null, so the first non-null signature always
            // renders.
            val currentSignature = computeContextSignature()
            if (currentSignature != lastRenderedContextSignature) {
                lastRenderedContextSignature = currentSignature
                navigateTo(activeTab)
            }
        }
        syncSignedInCitizenProfile()
        // Passing false lets the checker throttle the dialog, while the banner still updates.
        runAppUpdateCheck(false)
    }

}
