package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot
import lk.gov.dmc.sldms.mobile.ui.HazardTrendDetailScreen
import lk.gov.dmc.sldms.mobile.ui.OnboardingScreen
import lk.gov.dmc.sldms.mobile.ui.PinLocationScreen
import lk.gov.dmc.sldms.mobile.ui.SevenDayForecastScreen
import lk.gov.dmc.sldms.mobile.ui.WeatherDetailScreen

// This file holds one section of the MainActivity class: the intent handling and
// the screens that take over the content area with their own overlay.
// Members declared in other sections and used here:
//   fun getPinnedRepo(): PinnedPlacesRepository
//   fun setActiveOverlay(activeOverlay: OverlayScreen)
//   fun refreshAllPinnedPlacesOnline(force: Boolean)
//   fun navigateTo(tab: NavTab)
//   fun showSignInScreen()
//   fun syncSignedInCitizenProfile()
class MainActivity : Activity() {

    private lateinit var bottomNav: LinearLayout
    private lateinit var contentContainer: FrameLayout
    private var isKeyboardVisible = false
    private var activeTab: NavTab = NavTab.HOME
    private var activeOverlay: OverlayScreen = OverlayScreen.NONE

    enum class NavTab {
        HOME,
        WEATHER,
        SHELTERS,
        REPORT,
        AID,
        ACCOUNT,
        FIELD_MODE,
    }

    enum class OverlayScreen {
        NONE,
        PIN_LOCATION,
        ONBOARDING,
        SIGN_IN,
        WEATHER_DETAIL,
        HAZARD_TREND_DETAIL,
        SEVEN_DAY_FORECAST,
    }

    /**
     * Returns true when the intent was consumed as an auth return or an onboarding deep link, and
     * false when it has no data URI or matches neither.
     */
    fun handleIncomingIntent(incoming: Intent?): Boolean {
        val data = incoming?.data ?: return false
        val uriStr = data.toString()
        if (uriStr.contains("oauth2redirect") || (data.path == "/app-auth/return")) {
            
            // With loopback=done no token exchange runs; the screen is chosen at once from the
            // current session state.
            val isLoopback = (data.getQueryParameter("loopback") == "done")
            if (isLoopback) {
                if (!AuthSessionManager.isGuest()) {
                    syncSignedInCitizenProfile()
                    val state = AuthSessionManager.getCurrentState()
                    // Onboarding opens only for an authenticated user who is not GN-verified and
                    // whose status is exactly "unverified"; every other case, guests included,
                    // lands on the Account tab.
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
            // A base URL saved when the OAuth flow began takes precedence, so the exchange goes to
            // that node; the current active URL is used only when nothing was saved.
            val restored = AuthManager.restorePendingOAuth(this) ?: SwarmNodeRouter.getActiveBaseUrl(this)
            val swarmUrlForExchange: String = restored
            val idTokenParam = data.getQueryParameter("id_token")
            // The exchange runs on a background thread, so every view change below is posted back
            // with runOnUiThread.
            Thread {
                // An id_token query parameter is verified directly; without one, the whole
                // redirect URI is handed over for the code exchange.
                val res = if (!idTokenParam.isNullOrBlank()) {
                    AuthManager.verifyGoogleIdToken(activeCtx, swarmUrlForExchange, idTokenParam)
                } else {
                    AuthManager.handleOAuthRedirect(activeCtx, uriStr, swarmUrlForExchange)
                }
                // The pending state is cleared on success and on failure alike, so a repeated
                // redirect falls back to the active base URL.
                AuthManager.clearPendingOAuth(activeCtx)
                res.onSuccess {
                    runOnUiThread {
                        if (!AuthSessionManager.isGuest()) {
                            syncSignedInCitizenProfile()
                            val state = AuthSessionManager.getCurrentState()
                            if (state is AuthState.Authenticated && !state.isGnVerified && state.citizenStatus == "unverified") {
                                showOnboarding()
                            } else {
                                navigateTo(NavTab.ACCOUNT)
                            }
                        } else {
                            navigateTo(NavTab.ACCOUNT)
                        }
                    }
                }.onFailure {
                    // Even if failed, try to land on account screen
                    runOnUiThread { navigateTo(NavTab.ACCOUNT) }
                }
            }.start()
            // This returns before the exchange finishes, and the caller never learns its result.
            return true
        }

        // Deep links into onboarding or GN verification
        if (uriStr.contains("onboarding", ignoreCase = true) || uriStr.contains("gn-verification", ignoreCase = true)) {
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
     * Access is checked here as well, so calls that bypass the deep-link path still fall back to
     * sign-in.
     */
    fun showOnboarding() {
        if (!AuthSessionManager.canAccessOnboarding()) {
            showSignInScreen()
            return
        }
        // Every overlay follows the same steps: set activeOverlay, hide the bottom nav and clear
        // the container. Closing reverses them through setActiveOverlay(NONE), restores the nav
        // and navigates to a tab.
        activeOverlay = OverlayScreen.ONBOARDING
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val onboarding = OnboardingScreen(
            context = this@MainActivity,
            onVerificationComplete = { nic, gnPcode ->
                getSharedPreferences("sldms_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).apply()
                setActiveOverlay(OverlayScreen.NONE)
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.ACCOUNT)
            },
            onDeferVerification = {
                setActiveOverlay(OverlayScreen.NONE)
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.ACCOUNT)
            },
            onRequireSignIn = { showSignInScreen() }
        )
        contentContainer.addView(onboarding.buildView())
    }

    /**
     * Back and save both return to the Weather tab, whichever tab opened this screen. Saving
     * triggers a forced online refresh of all pinned places.
     */
    fun showPinLocationScreen() {
        activeOverlay = OverlayScreen.PIN_LOCATION
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val screen = PinLocationScreen(
            this,
            null,
            onBack = {
                setActiveOverlay(OverlayScreen.NONE)
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.WEATHER)
            },
            onSave = { label, gnPcode, gnName, dsd, pid, lat, lon ->
                getPinnedRepo().addPinnedPlace(label, gnPcode, gnName, dsd, pid, this@MainActivity, lat, lon)
                refreshAllPinnedPlacesOnline(force = true)
                setActiveOverlay(OverlayScreen.NONE)
                bottomNav.visibility = View.VISIBLE
                navigateTo(NavTab.WEATHER)
            }
        )
        contentContainer.addView(screen.buildView())
    }

    fun showWeatherDetailScreen(
        titleLabel: String,
        subtitleDivision: String,
        gnPcode: String,
        lat: Double,
        lon: Double,
        ctx: PublicContext?
    ) {
        // The tab is captured before the overlay replaces the content, so back returns to it.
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
            setActiveOverlay(OverlayScreen.NONE)
            bottomNav.visibility = View.VISIBLE
            navigateTo(returnTab)   // always return wherever the user came from
        }
        contentContainer.addView(detail.buildView(this))
    }

    fun showHazardTrendDetailScreen(gauge: RiverGaugeReading, ctx: PublicContext?) {
        val returnTab = activeTab
        activeOverlay = OverlayScreen.HAZARD_TREND_DETAIL
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val detail = HazardTrendDetailScreen(
            gauge = gauge,
            public = ctx,
            onBack = {
                setActiveOverlay(OverlayScreen.NONE)
                bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
                navigateTo(returnTab)   // return wherever the user came from
            },
            onOpenShelters = {
                setActiveOverlay(OverlayScreen.NONE)
                bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
                navigateTo(NavTab.SHELTERS)
            },
        )
        contentContainer.addView(detail.buildView(this))
    }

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
                setActiveOverlay(OverlayScreen.NONE)
                bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
                navigateTo(returnTab)
            },
        )
        contentContainer.addView(screen.buildView(this))
    }
}
