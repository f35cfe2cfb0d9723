package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.data.ContextRepository
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.ReportRepository
import lk.gov.dmc.sldms.mobile.data.ShelterRepository
import lk.gov.dmc.sldms.mobile.ui.AccountScreen
import lk.gov.dmc.sldms.mobile.ui.AidScreen
import lk.gov.dmc.sldms.mobile.ui.HomeScreen
import lk.gov.dmc.sldms.mobile.ui.ReportWizard
import lk.gov.dmc.sldms.mobile.ui.SheltersScreen
import lk.gov.dmc.sldms.mobile.ui.WeatherScreen
import lk.gov.dmc.sldms.mobile.widgets.TightLineBreakFormatter

class MainActivity : Activity() {

    private lateinit var contentContainer: FrameLayout
    private lateinit var bottomNav: LinearLayout

    private val contextRepo = ContextRepository()
    private val pinnedRepo = PinnedPlacesRepository()
    private val shelterRepo = ShelterRepository()
    private val reportRepo = ReportRepository()

    private var currentFix: LocationFix? = null
    private var reportWizardInstance: ReportWizard? = null
    private var aidScreenInstance: AidScreen? = null
    private var isKeyboardVisible = false
    private var lastRenderedContextSignature: String? = null

    enum class NavTab { HOME, WEATHER, SHELTERS, REPORT, AID, ACCOUNT, FIELD_MODE }
    private var activeTab: NavTab? = null

    enum class OverlayScreen { NONE, PIN_LOCATION, ONBOARDING, SIGN_IN, WEATHER_DETAIL, HAZARD_TREND_DETAIL, SEVEN_DAY_FORECAST }
    private var activeOverlay = OverlayScreen.NONE

    private var spatialWebShell: SpatialGlassWebShell? = null

    fun navigateTo(tab: NavTab) {
        activeTab = tab
        // Any navigation closes the active overlay.
        activeOverlay = OverlayScreen.NONE

        // When the web shell exists, no native views are built: state is pushed to the shell and
        // the method returns.
        if (spatialWebShell != null) {
            // Field Mode is only reachable with the field role; otherwise fall back to Account
            if (tab == NavTab.FIELD_MODE && !AuthSessionManager.hasFieldRole()) {
                activeTab = NavTab.ACCOUNT
            }
            if (activeTab == NavTab.ACCOUNT) {
                // Field access is captured before the background refresh so a change can be
                // detected afterwards; the shell is re-pushed only when the refresh succeeded and
                // field access actually flipped.
                val initialState = AuthSessionManager.currentState
                val initialFieldAccess = AuthSessionManager.hasFieldRole()
                if (initialState is AuthState.Authenticated) {
                    Thread {
                        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(this)
                        val refreshed = AuthSessionManager.refreshRoleFromSwarm(baseUrl, context = this)
                        if (refreshed && AuthSessionManager.hasFieldRole() != initialFieldAccess) {
                            runOnUiThread { pushSpatialState() }
                        }
                    }.start()
                }
            }
            pushSpatialState()
            return
        }

        updateNavPillStyles(tab)
        contentContainer.removeAllViews()

        when (tab) {
            NavTab.HOME -> {
                // On Home and Weather the bottom nav hides while the keyboard is visible; the
                // other tabs always show it.
                bottomNav.visibility = if (!isKeyboardVisible) View.VISIBLE else View.GONE
                val screen = HomeScreen(
                    activity = this,
                    onTabSelected = { tabIdx ->
                        when (tabIdx) {
                            // Home passes indices 1 to 5; any other value falls back to Home.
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
                var ctx = contextRepo.getCachedContext()
                // Offline without shelters in the cached context: use persisted shelters near the user
                if (ctx != null && ctx.shelters.isEmpty() && PublicContextManager.isOffline()) {
                    // Precedence is the live fix, then the cached place, then 0.0 when neither is
                    // known.
                    val uLat = currentFix?.latitude ?: ctx.place?.latitude ?: 0.0
                    val uLon = currentFix?.longitude ?: ctx.place?.longitude ?: 0.0
                    val persisted = shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0)
                    if (persisted.isNotEmpty()) {
                        // The cached context is replaced only when persisted shelters were found,
                        // so an empty lookup leaves it unchanged.
                        ctx = ctx.copy(shelters = persisted)
                    }
                }
                contentContainer.addView(screen.buildView(ctx))
                // Records the signature of the context that was just rendered.
                lastRenderedContextSignature = computeContextSignature()
            }
            NavTab.WEATHER -> {
                bottomNav.visibility = if (!isKeyboardVisible) View.VISIBLE else View.GONE
                val screen = WeatherScreen(
                    activity = this,
                    onPinThis = { showPinLocationScreen() },
                    onRemovePinnedPlace = { pinId ->
                        pinnedRepo.removePinnedPlace(pinId, this)
                        navigateTo(NavTab.WEATHER)
                    },
                    onRefreshContext = { triggerEmnetContextPull() },
                    onShowWeatherDetail = { title, sub, pcode, la, lo, pCtx ->
                        showWeatherDetailScreen(title, sub, pcode, la, lo, pCtx)
                    },
                    onShowSevenDayForecast = { title, sub, wx, alerts ->
                        showSevenDayForecastScreen(title, sub, wx, alerts)
                    },
                    onShowHazardTrendDetail = { gauge, pCtx ->
                        showHazardTrendDetailScreen(gauge, pCtx)
                    }
                )
                contentContainer.addView(
                    screen.buildView(
                        cachedContext = contextRepo.getCachedContext(),
                        pinnedPlaces = pinnedRepo.getPinnedPlaces()
                    )
                )
                lastRenderedContextSignature = computeContextSignature()
            }
            NavTab.SHELTERS -> {
                bottomNav.visibility = View.VISIBLE
                val screen = SheltersScreen(activity = this)
                val cachedCtx = contextRepo.getCachedContext()
                val uLat = currentFix?.latitude ?: cachedCtx?.place?.latitude ?: 0.0
                val uLon = currentFix?.longitude ?: cachedCtx?.place?.longitude ?: 0.0

                // Cached shelters first, then verified shelters from the live context, then persisted ones when offline
                var shelters = cachedCtx?.shelters ?: emptyList()
                if (shelters.isEmpty()) {
                    val ctx = PublicContextManager.getCurrentContext()
                    if (ctx != null) {
                        // Only verified shelters from the live context are used, labelled with the
                        // context place's district and GN names.
                        val verified = ctx.shelters.items.filter { PublicContextManager.isVerifiedContextShelter(it) }
                        shelters = verified.map { PublicContextManager.toCertifiedShelterItem(it, ctx.place.district.nameEn, ctx.place.gn.nameEn) }
                    }
                }
                if (shelters.isEmpty() && PublicContextManager.isOffline()) {
                    shelters = shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0)
                }

                // The chosen list is synced even when it is empty, together with the current
                // offline flag.
                shelterRepo.syncAuthoritativeShelters(shelters, PublicContextManager.isOffline(), this)
                contentContainer.addView(screen.buildView(shelters, cachedCtx = cachedCtx))
                lastRenderedContextSignature = computeContextSignature()
            }
            NavTab.REPORT -> {
                bottomNav.visibility = View.VISIBLE
                // The wizard object is created once and reused, so whatever it holds survives
                // switching tabs.
                val wizard = reportWizardInstance ?: ReportWizard(
                    activity = this,
                    onSubmitPayload = { draft, cb ->
                        Thread {
                            // Progress callbacks are ignored. Submission runs off the main thread,
                            // and the result is handed back on the UI thread.
                            val result = getTransportCascade().submitReportDraft(draft) { _, _, _ -> }
                            runOnUiThread { cb(result) }
                        }.start()
                    },
                    onPickEvidencePhotos = {
                        try {
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.type = "image/*"
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            // Request codes 2002 (gallery pick) and 2003 (camera capture) tag the
                            // results that come back to this activity. A failure to launch the
                            // picker is ignored silently, unlike the camera path.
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
                contentContainer.addView(TightLineBreakFormatter.applyToViewTree(wizard.buildView(currentFix)))
            }
            NavTab.AID -> {
                bottomNav.visibility = View.VISIBLE
                // The aid screen is reused across tab switches in the same way as the report
                // wizard.
                val screen = aidScreenInstance ?: AidScreen(
                    activity = this,
                    onSubmitPayload = { req, cb ->
                        Thread {
                            val result = getTransportCascade().submitAidRequest(req) { _, _, _ -> }
                            // Only requests tied to a verified incident are saved locally,
                            // whatever the submit result was. A save failure is swallowed so the
                            // callback still runs.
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
                    onNavigateToReport = {
                        navigateTo(NavTab.REPORT)
                    }
                ).also { aidScreenInstance = it }
                contentContainer.addView(TightLineBreakFormatter.applyToViewTree(screen.buildView(currentFix, AidManager.getAidRequests(this))))
            }
            NavTab.ACCOUNT -> {
                bottomNav.visibility = View.VISIBLE
                val initialState = AuthSessionManager.currentState
                val initialFieldAccess = AuthSessionManager.hasFieldRole()
                val screen = AccountScreen(
                    activity = this,
                    onNavigateToSignIn = { showSignInScreen() },
                    onLogout = {
                        AuthManager.logout(this)
                        CitizenProfileSyncManager.resetForTests()
                        navigateTo(NavTab.ACCOUNT)
                    },
                    onViewIntro = { showOnboarding() },
                    onSetLanguage = { lang -> setLanguage(lang.uppercase()) },
                    onToggleFieldMode = {
                        if (AuthSessionManager.hasFieldRole()) {
                            navigateTo(NavTab.FIELD_MODE)
                            // The workspace refresh starts only after the switch to Field Mode.
                            refreshFieldWorkspaceAsync()
                        }
                    },
                    onCheckUpdate = { runAppUpdateCheck(true) },
                    reportRepo = reportRepo
                )
                contentContainer.addView(TightLineBreakFormatter.applyToViewTree(screen.buildView(initialState)))
                if (initialState is AuthState.Authenticated) {
                    // Re-render the account screen if the refreshed role changes field access
                    Thread {
                        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(this)
                        val refreshed = AuthSessionManager.refreshRoleFromSwarm(baseUrl, context = this)
                        if (refreshed && AuthSessionManager.hasFieldRole() != initialFieldAccess) {
                            runOnUiThread {
                                // The user may have left the Account tab or opened an overlay
                                // while the refresh ran, so the re-render happens only if this
                                // screen is still the one showing; otherwise it would overwrite
                                // another screen's content.
                                if (activeTab == NavTab.ACCOUNT && activeOverlay == OverlayScreen.NONE) {
                                    contentContainer.removeAllViews()
                                    contentContainer.addView(TightLineBreakFormatter.applyToViewTree(screen.buildView(AuthSessionManager.currentState)))
                                }
                            }
                        }
                    }.start()
                }
            }
            NavTab.FIELD_MODE -> {
                // This guard matters for the native path. The recursive call renders Account, so
                // this call returns before formatting and pushing state a second time.
                if (!AuthSessionManager.hasFieldRole()) {
                    navigateTo(NavTab.ACCOUNT)
                    return
                }
                // Field Mode hides the bottom nav entirely.
                bottomNav.visibility = View.GONE
                renderFieldModeContent()
            }
        }
        // Formatting is applied to the whole container, which covers screens that were not wrapped
        // on their own (Home, Weather, Shelters).
        TightLineBreakFormatter.applyToViewTree(contentContainer)
        pushSpatialState()
    }

}
