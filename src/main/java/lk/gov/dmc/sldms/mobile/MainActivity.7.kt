package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.ui.FieldModeScreen
import lk.gov.dmc.sldms.mobile.ui.SignInScreen
import lk.gov.dmc.sldms.mobile.widgets.TightLineBreakFormatter

class MainActivity : Activity() {

    enum class NavTab {
        HOME,
        WEATHER,
        SHELTERS,
        REPORT,
        AID,
        ACCOUNT,
        FIELD_MODE
    }

    enum class OverlayScreen {
        NONE,
        PIN_LOCATION,
        ONBOARDING,
        SIGN_IN,
        WEATHER_DETAIL,
        HAZARD_TREND_DETAIL,
        SEVEN_DAY_FORECAST
    }

    private lateinit var bottomNav: LinearLayout
    private lateinit var contentContainer: FrameLayout
    private var currentFix: LocationFix? = null
    var activeTab: NavTab = NavTab.HOME
        private set
    var activeOverlay: OverlayScreen = OverlayScreen.NONE
    private var isKeyboardVisible = false
    private var spatialWebShell: SpatialGlassWebShell? = null

    // ── Field Mode (gated by role) ────────────────────────────
    private fun renderFieldModeContent() {
        if (!AuthSessionManager.hasFieldRole()) {
            navigateTo(NavTab.ACCOUNT)
            return
        }
        contentContainer.removeAllViews()
        // Falls back to "UNAUTHORIZED" when the session is not Authenticated.
        val role = (AuthSessionManager.currentState as? AuthState.Authenticated)?.role ?: "UNAUTHORIZED"
        val fieldMode = FieldModeScreen(
            context = this,
            onMissionSelected = { missionId ->
                // Sentinel "refresh" re-pulls live missions from the active swarm
                // node; any real mission id focuses that mission in place
                if (missionId == "refresh") {
                    refreshFieldWorkspaceAsync(missionsOnly = true)
                } else {
                    FieldWorkspaceCoordinator.setSelectedMissionId(missionId)
                    // Re-render so the newly selected mission is shown in place.
                    renderFieldModeContent()
                }
            },
            onGnDraftChanged = {
                refreshFieldWorkspaceAsync(gnOnly = true)
            },
            onBadRequestRetry = {
                refreshFieldWorkspaceAsync(missionsOnly = true)
            },
            onMissionStatusSelected = { missionId, statusCode ->
                Thread {
                    // Read currentFix once so latitude and longitude come from the same fix even
                    // if the field changes mid-call. With no fix, both are sent as null.
                    val fix = currentFix
                    val result = transportCascade.submitMissionCheckin(
                        missionId = missionId,
                        statusCode = statusCode,
                        notes = "Field check-in",
                        latitude = fix?.latitude,
                        longitude = fix?.longitude,
                    )
                    runOnUiThread {
                        // The role is checked again on the UI thread because a refresh may have
                        // revoked field access while the check-in was in flight. A revoked user is
                        // sent to Account and never sees the result.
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
                        // Re-render only if Field Mode is still the active tab. The user may have
                        // switched tabs while the request ran.
                        if (activeTab == NavTab.FIELD_MODE) renderFieldModeContent()
                    }
                }.start()
            },
            onSyncSheltersRequested = {
                Thread {
                    val fix = currentFix
                    val nearest = if (fix != null) {
                        shelterRepo.getNearestShelters(fix.latitude, fix.longitude).firstOrNull()
                    } else {
                        shelterRepo.getAllShelters().firstOrNull()
                    }
                    // The first ShelterManager shelter takes precedence over the repository's
                    // nearest one. The nearest one is picked by fix when a fix exists, otherwise
                    // it is simply the first known shelter.
                    val core = ShelterManager.SHELTERS.firstOrNull()
                    val shelterId = core?.id ?: nearest?.id
                    // A null or blank id means nothing is submitted, only a toast.
                    if (shelterId.isNullOrBlank()) {
                        runOnUiThread {
                            Toast.makeText(this, "No certified shelter loaded to sync", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Each value falls back from the ShelterManager shelter to the repository
                        // one, then to 0, 0 and "open".
                        val occupancy = core?.currentOccupancy ?: nearest?.currentOccupancy ?: 0
                        val capacity = core?.capacity ?: nearest?.capacity ?: 0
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
            onSubmitGnDecision = { citizenId, decision ->
                Thread {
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
            onGoToSettings = { navigateTo(NavTab.ACCOUNT) },
            onSwitchAccount = { navigateTo(NavTab.ACCOUNT) }
        )
        // The formatter is applied to the whole built view tree before it is attached.
        contentContainer.addView(TightLineBreakFormatter.applyToViewTree(fieldMode.buildView(role)))
    }

    /**
     * Re-pull live workspace data (role-gated), re-render Field Mode when it is
     * showing, and push fresh state via pushSpatialState(). [missionsOnly]
     * fetches just missions; [gnOnly] just the GN queue; default both.
     */
    private fun refreshFieldWorkspaceAsync(missionsOnly: Boolean = false, gnOnly: Boolean = false) {
        Thread {
            val swarmBaseUrl = SwarmNodeRouter.getActiveBaseUrl(this)
            // Refresh the role from the active node before the gate, so a server-side revocation
            // takes effect on this pull.
            AuthSessionManager.refreshRoleFromSwarm(swarmBaseUrl, context = this)
            if (!AuthSessionManager.hasFieldRole()) {
                runOnUiThread {
                    Toast.makeText(this, "Field Mode access revoked", Toast.LENGTH_SHORT).show()
                    navigateTo(NavTab.ACCOUNT)
                }
                return@Thread
            }
            // gnOnly skips missions and missionsOnly skips the GN queue. Passing both as true
            // fetches nothing. Each fetch also needs its own role.
            if (!gnOnly && AuthSessionManager.hasMissionRole()) {
                FieldWorkspaceCoordinator.fetchLiveMissions(swarmBaseUrl, context = this)
            }
            if (!missionsOnly && AuthSessionManager.hasGnOfficerRole()) {
                FieldWorkspaceCoordinator.fetchLiveGnQueue(swarmBaseUrl, context = this)
            }
            runOnUiThread {
                if (!AuthSessionManager.hasFieldRole()) {
                    navigateTo(NavTab.ACCOUNT)
                } else if (activeTab == NavTab.FIELD_MODE && activeOverlay == OverlayScreen.NONE) {
                    renderFieldModeContent()
                }
                // Spatial state is pushed on every path, including after a redirect to Account.
                pushSpatialState()
            }
        }.start()
    }

    // ── Sign-In overlay ───────────────────────────────────────
    fun showSignInScreen() {
        activeOverlay = OverlayScreen.SIGN_IN
        // Bottom nav stays hidden for the whole sign-in overlay. Only the guest path restores it
        // here.
        bottomNav.visibility = View.GONE
        contentContainer.removeAllViews()
        val signInScreen = SignInScreen(
            context = this,
            onSignInWithGoogle = {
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
        val shell = spatialWebShell
        if (shell != null) {
            // The web shell handles back first and is given fallbackBackPress as its fallback.
            shell.handleBackPress { fallbackBackPress() }
            return
        }
        fallbackBackPress()
    }

    // Closes an open overlay back to its tab, otherwise returns to Home,
    // otherwise leaves the activity.
    private fun fallbackBackPress() {
        if (activeOverlay != OverlayScreen.NONE) {
            val returnTab = when (activeOverlay) {
                OverlayScreen.PIN_LOCATION         -> NavTab.WEATHER
                // Sign-in and onboarding always return to Account, whatever tab was active.
                OverlayScreen.SIGN_IN, OverlayScreen.ONBOARDING -> NavTab.ACCOUNT
                OverlayScreen.WEATHER_DETAIL,
                OverlayScreen.HAZARD_TREND_DETAIL,
                OverlayScreen.SEVEN_DAY_FORECAST   -> activeTab
                // Unreachable behind the guard above, but needed to keep the when exhaustive.
                OverlayScreen.NONE                 -> activeTab
            }
            activeOverlay = OverlayScreen.NONE
            // Keep the nav hidden while the soft keyboard is up.
            bottomNav.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
            navigateTo(returnTab)
            return
        }

        if (activeTab != NavTab.HOME) {
            navigateTo(NavTab.HOME)
            return
        }

        // Only reached with no overlay on Home, so back leaves the activity.
        super.onBackPressed()
    }
}
