package lk.gov.dmc.sldms.mobile

import android.app.Activity
import java.util.Locale
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.LocationProvider
import lk.gov.dmc.sldms.mobile.core.LocationState
import lk.gov.dmc.sldms.mobile.core.PhotoAttachmentHelper
import lk.gov.dmc.sldms.mobile.core.SimSelectionHelper
import lk.gov.dmc.sldms.mobile.core.TransmissionResult
import lk.gov.dmc.sldms.mobile.core.TransportCascade
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.ui.ReportWizard

class MainActivity : Activity() {

    private companion object {}

    // ─────────────────────────────────────────────────────────────────────────
    // NAV / OVERLAY ENUMS
    // ─────────────────────────────────────────────────────────────────────────
    enum class NavTab { HOME, WEATHER, SHELTERS, REPORT, AID, ACCOUNT, FIELD_MODE }
    enum class OverlayScreen {
        NONE, PIN_LOCATION, ONBOARDING, SIGN_IN,
        WEATHER_DETAIL, HAZARD_TREND_DETAIL, SEVEN_DAY_FORECAST
    }

    // ─────────────────────────────────────────────────────────────────────────
    // WEBVIEW STATE
    // ─────────────────────────────────────────────────────────────────────────
    var activeTab: NavTab = NavTab.HOME

    /**
     * Written by worker threads after submissions and read on the UI thread when the snapshot is
     * built, so each write must be visible across threads.
     */
    @Volatile
    private var webLastAidOutcome: TransmissionResult? = null

    @Volatile
    private var webLastReportOutcome: TransmissionResult? = null

    @Volatile
    var webRetryProgressText: String? = null

    @Volatile
    private var webToastMessage: String? = null
    /**
     * Must be assigned before the first host snapshot is built, because buildHostSnapshot reads it
     * and an unset lateinit throws.
     */
    private lateinit var activeLang: String
    // Dismissed alert key is session-scoped.
    private val dismissedBannerKeys = mutableSetOf<String>()

    // Session-scoped photo layer.
    private val webAttachedPhotos = mutableListOf<ByteArray>()

    // ─────────────────────────────────────────────────────────────────────────
    // FIELDS
    // ─────────────────────────────────────────────────────────────────────────
    val contextRepo by lazy { (application as SldmsApplication).contextRepository }
    val pinnedRepo by lazy { (application as SldmsApplication).pinnedPlacesRepository }
    val shelterRepo by lazy { (application as SldmsApplication).shelterRepository }
    lateinit var transportCascade: TransportCascade

    lateinit var locationProvider: LocationProvider
    val reportRepo by lazy { (application as SldmsApplication).reportRepository }

    private var currentFix: LocationFix? = null

    // Modal state
    var reportWizardInstance: ReportWizard? = null

    // Position and time of the last context fetch.
    private var lastContextFetchFix: LocationFix? = null
    /**
     * 0L means no context fetch has been recorded yet. Otherwise it holds epoch seconds, not
     * milliseconds.
     */
    private var lastContextFetchEpochSec: Long = 0L

    // Local per-alert banner dismissal state.
    private var activeBannerKey: String? = null
    private var activeBannerText: String? = null

    /**
     * Builds the callbacks the spatial glass web view uses to read the current
     * host state and to trigger native actions.
     */
    private fun createSpatialHostActions(): SpatialGlassHostActions {
        return object : SpatialGlassHostActions {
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
                // A live fix wins, then the cached place. 0.0 is the last resort, so a missing
                // position becomes a 0.0, 0.0 query in the offline shelter search below.
                val uLat = currentFix?.latitude ?: cachedCtx?.place?.latitude ?: 0.0
                val uLon = currentFix?.longitude ?: cachedCtx?.place?.longitude ?: 0.0
                // Cached shelters win when non-empty. The local repository, radius 25.0, is
                // consulted only while offline. Online with no cached shelters gives an empty
                // list.
                val sheltersList = cachedCtx?.shelters?.takeIf { it.isNotEmpty() }
                    ?: if (PublicContextManager.isOffline) {
                        shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0)
                    } else {
                        emptyList()
                    }
                // locationProvider may not be initialized yet. Any failure reading its state is
                // shown as Locating rather than breaking the snapshot.
                val gpsState: LocationState = try {
                    if (this@MainActivity::locationProvider.isInitialized) locationProvider.currentState else LocationState.Locating
                } catch (t: Throwable) {
                    LocationState.Locating
                }
                val gpsText = when (gpsState) {
                    is LocationState.PermissionDenied -> "Location off"
                    is LocationState.Off -> "Location Off"
                    is LocationState.Locating -> "Locating..."
                    is LocationState.NoFixTimeout -> {
                        val last = gpsState.lastKnownFix
                        // After a timeout, the last known fix is shown only if isFresh(900L)
                        // accepts it. A stale or missing fix still reads "Locating...".
                        if (last != null && last.isFresh(900L)) {
                            // Four decimals, e.g. a latitude of 6.927079 is shown as 6.9271.
                            String.format("GPS: %.4f, %.4f", last.latitude, last.longitude)
                        } else {
                            "Locating..."
                        }
                    }
                    is LocationState.ActiveFix -> {
                        val place = cachedCtx?.place
                        // With an active fix, the place names from cached context are preferred.
                        // Raw coordinates appear only when no place is cached.
                        if (place == null) String.format("GPS: %.4f, %.4f", gpsState.fix.latitude, gpsState.fix.longitude)
                        else "${place.gnDivision}, ${place.district}"
                    }
                }
                // Trusted relay numbers take precedence. The cached context list is used only when
                // that list is empty, and blank entries are not counted, so ["", "123"] counts as
                // 1.
                val emnetRelayCount = (RelayNumbersManager.getTrustedRelayNumbers(this@MainActivity).ifEmpty {
                    cachedCtx?.relayNumbers
                } ?: emptyList()).count { it.isNotBlank() }
                val netAvailable = EmergencyDispatchManager.isNetworkConnected(this@MainActivity)
                val simAvailable = try {
                    SimSelectionHelper.listActiveSimSlots(this@MainActivity).isNotEmpty()
                } catch (t: Throwable) {
                    false
                }
                // GSM counts as available if either a relay number exists or any SIM slot is
                // active.
                val emnetGsmAvailable = emnetRelayCount > 0 || simAvailable
                // Only sizes are copied, under the list lock, so the snapshot holds no reference
                // to the mutable list.
                val attachedPhotoSizes = synchronized(webAttachedPhotos) { webAttachedPhotos.map { it.size } }
                val available = AidManager.getAvailableVerifiedIncidents(contextRepo, reportRepo, this@MainActivity)
                // The language is lowercased here while onSetLanguage uppercases it, so the web
                // view always receives lowercase codes.
                return SpatialGlassHostSnapshot(
                    activeTab = tabKey,
                    activeLang = activeLang.lowercase(Locale.US),
                    context = cachedCtx,
                    isOffline = PublicContextManager.isOffline,
                    offlineRelativeTime = PublicContextManager.getOfflineRelativeTime(),
                    netAvailable = netAvailable,
                    emnetGsmAvailable = emnetGsmAvailable,
                    gpsText = gpsText,
                    isGpsActive = gpsState is LocationState.ActiveFix,
                    currentAccuracyM = currentFix?.accuracyM?.toDouble(),
                    currentFix = currentFix,
                    shelters = sheltersList,
                    pinnedPlaces = pinnedRepo.pinnedPlaces,
                    authState = AuthSessionManager.getCurrentState(),
                    citizenSession = AuthManager.getCurrentSession()?.profile,
                    allReports = reportRepo.allReports,
                    verifiedIncidentsList = available,
                    aidRequestsList = AidManager.getAidRequests(this@MainActivity),
                    aidPledgesList = AidManager.getAidPledges(this@MainActivity),
                    onboardingDraft = AidManager.getHouseholdProfile(this@MainActivity),
                    carriedFramesCount = PigeonRelayManager.getCarriedFrames().size,
                    trustedRelaysCount = emnetRelayCount,
                    activeNodeUrl = SwarmNodeRouter.getActiveBaseUrl(this@MainActivity),
                    knownNodesUrls = SwarmNodeRouter.knownNodes.toList(),
                    transportTier = SwarmNodeRouter.getTransportTier(),
                    lastAckSummary = SwarmNodeRouter.lastAckSummaryText,
                    activeAlertBannerText = activeBannerText,
                    availableAppUpdate = AppUpdateChecker.getLatestUpdate(),
                    attachedPhotoSizes = attachedPhotoSizes,
                    retryProgressText = webRetryProgressText,
                    lastReportOutcome = webLastReportOutcome,
                    lastAidOutcome = webLastAidOutcome,
                    toastMessage = webToastMessage,
                    deviceType = "android",
                    hasLocationPermission = if (this@MainActivity::locationProvider.isInitialized) locationProvider.hasLocationPermission() else (
                        checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                        ),
                    hasSmsPermission = checkSelfPermission(android.Manifest.permission.SEND_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED,
                    hasSimPermission = SimSelectionHelper.hasReadPhoneStatePermission(this@MainActivity),
                    hasBluetoothPermission = PigeonRelayManager.hasBluetoothPigeonPermissions(this@MainActivity),
                    hasWifiDirectPermission = PigeonRelayManager.hasWifiDirectPigeonPermissions(this@MainActivity),
                    hasNotificationPermission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older
                        // releases fall back to the notification-enabled setting, and report true
                        // if the service is unavailable.
                        checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    } else {
                        val nm = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
                        nm?.areNotificationsEnabled() ?: true
                    }
                )
            }

            override fun onSelectTab(tab: String) {
                // Unknown tab names fall back to HOME. "field" without a field role lands on
                // ACCOUNT, so the web view cannot open field mode directly.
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
                val newMode = when (mode.uppercase(Locale.US)) {
                    "LIGHT" -> AppThemeMode.LIGHT
                    "DARK" -> AppThemeMode.DARK
                    else -> AppThemeMode.SYSTEM
                }
                // The theme is stored before the system bars are reapplied and before the state
                // push, so both see the new mode.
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

            override fun onRefreshLocation() {
                // Without an initialized provider nothing is refreshed, but the state is still
                // pushed.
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
                    // The label is URI-encoded so spaces or parentheses cannot break the geo
                    // query. The coordinates are repeated in q= so the map app can place a labeled
                    // marker.
                    val geoUri = android.net.Uri.parse("geo:$lat,$lon?q=$lat,$lon(${android.net.Uri.encode(label)})")
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, geoUri)
                    // No map app or a rejected URI is ignored silently.
                    startActivity(intent)
                } catch (_: Throwable) {}
            }

            override fun onDismissBanner(text: String) {
                activeBannerText = null
                // Only the key of the currently active banner is recorded. The text argument plays
                // no part in which alert is dismissed.
                activeBannerKey?.let { dismissedBannerKeys.add(it) }
                pushSpatialState()
            }

            override fun onSearchGeoDistricts(): String {
                return SpatialGlassStateBuilder.serializeGeoUnitsJson(GeoUnitsRepository.getDistrictsInstant())
            }

            override fun onSearchGeoDs(districtPcode: String): String {
                return SpatialGlassStateBuilder.serializeGeoUnitsJson(GeoUnitsRepository.getDsDivisionsInstant(districtPcode))
            }

            override fun onSearchGeoGn(dsPcode: String): String {
                return SpatialGlassStateBuilder.serializeGeoUnitsJson(GeoUnitsRepository.getGnDivisionsInstant(dsPcode))
            }

            override fun onSearchGeoQuery(query: String): String {
                // Free-text GN search returns at most 25 matches.
                return SpatialGlassStateBuilder.serializeGnSearchJson(GeoUnitsRepository.searchGnsInstant(query, 25))
            }

            override fun onAddPinnedPlace(label: String, gnPcode: String, gnName: String, dsName: String, districtName: String, lat: Double, lon: Double) {
                // An exact 0.0 latitude or longitude is treated as absent and passed as null.
                pinnedRepo.addPinnedPlace(label, gnPcode, gnName, dsName, districtName, this@MainActivity, if (lat != 0.0) lat else null, if (lon != 0.0) lon else null)
                refreshAllPinnedPlacesOnline(true)
                webToastMessage = "Pinned $label ($gnName)"
                pushSpatialState()
            }

            override fun onRemovePinnedPlace(pinId: String) {
                pinnedRepo.removePinnedPlace(pinId, this@MainActivity)
                pushSpatialState()
            }

            override fun onSubmitIncidentReport(jsonPayload: String) {
                // Runs off the UI thread because the transport cascade blocks. Every outcome,
                // including a parse failure, ends in one state push on the UI thread.
                Thread {
                    try {
                        val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                        // Blank or missing fields fall back to defaults: category "FL", situation
                        // "FL-01", severity "HIGH".
                        val cat = json.getString("categoryCode").orEmpty().ifBlank { "FL" }
                        val sit = json.getString("situationCode").orEmpty().ifBlank { "FL-01" }
                        val sev = json.getString("severity").orEmpty().ifBlank { "HIGH" }
                        val notes = json.getString("notes").orEmpty()
                        val phone = json.getString("phone").orEmpty()
                        // A manual GN selection overrides the cached place. With neither, the
                        // draft carries empty GN values.
                        val mGnPcode = json.getString("manualGnPcode").orEmpty().ifBlank { contextRepo.getCachedContext()?.place?.gnPcode.orEmpty() }
                        val mGnName = json.getString("manualGnName").orEmpty().ifBlank { contextRepo.getCachedContext()?.place?.gnDivision.orEmpty() }
                        // Coordinates from the web view override the live fix. If both are null,
                        // the draft has no coordinates.
                        val latFromWeb = json.getDouble("lat") ?: currentFix?.latitude
                        val lonFromWeb = json.getDouble("lon") ?: currentFix?.longitude
                        val countsObj = json.getObject("counts")
                        // A missing count defaults to 1, and values below 1 are raised to 1
                        // further down, so 0 or -3 both become 1.
                        val affCount = countsObj?.getInt("affected") ?: 1

                        val modObj = json.getObject("modifiers")
                        val modMap = mutableMapOf<String, String>()
                        // Only non-blank string values are kept. Other JSON types and blank
                        // strings are dropped.
                        modObj?.map?.forEach { (k, v) ->
                            v.asString()?.takeIf { it.isNotBlank() }?.let { modMap[k] = it }
                        }

                        // The phone number is folded into the notes text, e.g. notes "x" and phone
                        // "123" give "x [Phone: 123]". Blank notes give "[Phone: 123]" after trim.
                        val cmb = if (phone.isNotBlank()) "$notes [Phone: $phone]".trim() else notes
                        // Photos are encoded from a copy taken under the lock, so photos added
                        // while the cascade runs are not part of this draft.
                        val b64Photos = synchronized(webAttachedPhotos) {
                            webAttachedPhotos.map { ph -> PhotoAttachmentHelper.encodeToBase64(ph) }
                        }

                        val dr = IncidentReportDraft(
                            categoryCode = cat,
                            severity = sev,
                            description = cmb.ifBlank { sit },
                            latitude = latFromWeb,
                            longitude = lonFromWeb,
                            gnPcode = mGnPcode,
                            gnName = mGnName,
                            situationCode = sit,
                            affected = affCount.coerceAtLeast(1),
                            modifiers = modMap,
                            counts = mapOf("affected" to affCount.coerceAtLeast(1)),
                            attachedPhotoBase64 = b64Photos.firstOrNull(),
                            attachedPhotos = b64Photos
                        )
                        // Retry progress is shown in the web view while the cascade works through its channels.
                        val res = transportCascade.submitReportDraft(dr) { attempt, total, channel ->
                            webRetryProgressText = "Attempt $attempt of $total via $channel"
                            // The callback runs on the cascade's thread, so the push is posted to
                            // the UI thread.
                            runOnUiThread { pushSpatialState() }
                        }
                        webRetryProgressText = null
                        webLastReportOutcome = res
                        // Attached photos are cleared only on success. A failed submission keeps
                        // them attached.
                        if (res.success) {
                            synchronized(webAttachedPhotos) {
                                webAttachedPhotos.clear()
                            }
                            webToastMessage = res.statusText
                        } else {
                            webToastMessage = res.error ?: res.statusText
                        }
                    } catch (t: Throwable) {
                        // An exception leaves webLastReportOutcome at its previous value and
                        // clears only the progress text.
                        webRetryProgressText = null
                        webToastMessage = t.message ?: "Report submission failed"
                    }
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            override fun onPickReportPhoto() {
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        addCategory(android.content.Intent.CATEGORY_OPENABLE)
                        putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    // Request code 2002 marks the gallery picker. The camera uses 2003, so results
                    // can be told apart.
                    startActivityForResult(
                        android.content.Intent.createChooser(intent, "Select Evidence Photos"),
                        2002
                    )
                } catch (t: Throwable) {
                    // No activity can handle the picker intent
                }
            }

            override fun onCaptureReportPhoto() {
                try {
                    // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail in the
                    // result data.
                    val intent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(intent, 2003)
                } catch (t: Throwable) {
                    webToastMessage = "Camera unavailable on this device"
                    pushSpatialState()
                }
            }

            override fun onClearReportPhotos() {
                synchronized(webAttachedPhotos) {
                    webAttachedPhotos.clear()
                }
                pushSpatialState()
            }

            override fun onSubmitAidRequest(jsonPayload: String) {
                Thread {
                    try {
                        val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                        val incId = json.getString("verifiedIncidentId") ?: ""
                        // needCode falls back to aidType. The incident id may stay empty, and
                        // beneficiaries default to 1 with no lower bound.
                        val nCode = json.getString("needCode").orEmpty().ifBlank { json.getString("aidType").orEmpty() }
                        val ben = json.getInt("beneficiaries") ?: 1
                        val urg = json.getString("urgency").orEmpty().ifBlank { "IMMEDIATE" }
                        val nt = json.getString("notes") ?: ""

                        val cCtx = contextRepo.getCachedContext()
                        val pl = cCtx?.place
                        // The live fix is preferred, then the cached place, so the request may
                        // carry null coordinates.
                        val ltW = currentFix?.latitude ?: pl?.latitude
                        val lnW = currentFix?.longitude ?: pl?.longitude
                        val gC = pl?.gnDivision ?: ""
                        val gCd = pl?.gnPcode ?: ""

                        val createdReq = AidManager.createAidRequest(incId, nCode, ben, urg, ltW, lnW, gC, gCd, nt)
                        val res = transportCascade.submitAidRequest(createdReq)

                        // Saved locally after the transmission attempt, whether it succeeded or
                        // failed. An exception thrown earlier skips the save.
                        AidManager.saveAidRequest(this@MainActivity, createdReq)

                        webLastAidOutcome = res
                        webToastMessage = if (res.success) "Relief request submitted" else (res.error ?: res.statusText)
                    } catch (t: Throwable) {
                        // The fallback text assumes the failure came from the verified-incident
                        // requirement. Any exception without a message shows it.
                        webToastMessage = t.message ?: "Verified incident required"
                    }
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            override fun onSubmitAidPledge(jsonPayload: String) {
                // Runs on the calling thread because the pledge is only stored locally, with no
                // transmission.
                try {
                    val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                    val ptype = json.getString("pledgeType").orEmpty().ifBlank { "SUPPLIES" }
                    // Quantity stays a string, and defaults to "1" when blank.
                    val qty = json.getString("quantity").orEmpty().ifBlank { "1" }
                    val dName = json.getString("donorName").orEmpty()
                    val phn = json.getString("phone").orEmpty()
                    val nt = json.getString("notes").orEmpty()

                    val pledge = AidPledge(
                        pledgeType = ptype,
                        quantity = qty,
                        donorName = dName,
                        phone = phn,
                        notes = nt
                    )
                    AidManager.saveAidPledge(this@MainActivity, pledge)
                    webToastMessage = "Aid pledge recorded"
                } catch (t: Throwable) {
                    webToastMessage = t.message ?: "Failed to record pledge"
                }
                pushSpatialState()
            }

            override fun onStartGoogleSignIn() {
                val swarmUrl = SwarmNodeRouter.getActiveBaseUrl(this@MainActivity)
                AuthManager.startEdgeBrokeredSignIn(this@MainActivity, swarmUrl).onFailure { thr ->
                    webToastMessage = thr.message ?: "Could not open Google Sign-In"
                    pushSpatialState()
                }
            }

            override fun onSignOut() {
                AuthManager.logout(this@MainActivity)
                // Clears the profile sync state so the next signed-in user starts fresh.
                CitizenProfileSyncManager.resetForTests()
                webToastMessage = "Signed out"
                pushSpatialState()
            }

            override fun onSubmitOnboarding(jsonPayload: String) {
                Thread {
                    try {
                        val sess = AuthManager.getCurrentSession()
                        // The early return skips the final push at the end of the thread, so it
                        // pushes here itself.
                        if (sess == null) {
                            webToastMessage = "Sign in with Google first"
                            runOnUiThread { pushSpatialState() }
                            return@Thread
                        }
                        val json = JsonAst.JsonParser.parseStrictObject(jsonPayload)
                        val pcode = json.getString("gnPcode") ?: ""
                        val gnUn = GeoUnitsRepository.findGnByPcode(pcode)
                        // Consents are always set to true and the step is fixed at 3. An unknown
                        // pcode keeps the pcode but sends an empty GN name.
                        val od = OnboardingDraft(
                            uid = sess.userId,
                            step = 3,
                            fullName = json.getString("fullName") ?: "",
                            nic = json.getString("nic") ?: "",
                            dob = json.getString("dob") ?: "",
                            phone = json.getString("phone") ?: "",
                            gnDivision = gnUn?.nameEn ?: "",
                            gnPcode = pcode,
                            consentPrivacy = true,
                            consentTerms = true,
                            address = json.getString("address") ?: ""
                        )
                        val swarmUrl = SwarmNodeRouter.getActiveBaseUrl(this@MainActivity)
                        val res = OnboardingManager.submitOnboarding(this@MainActivity, swarmUrl, od, sess)
                        if (res.isSuccess) {
                            webToastMessage = "GN verification submitted"
                            syncSignedInCitizenProfile()
                        }
                        // On failure the exception message replaces the toast. Only one of the two
                        // branches above sets it.
                        res.exceptionOrNull()?.let { th ->
                            webToastMessage = th.message ?: "Onboarding validation failed"
                        }
                    } catch (t: Throwable) {
                        webToastMessage = t.message ?: "Onboarding error"
                    }
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            override fun onOpenFieldWorkspace() {
                // Same field-role gate as onSelectTab, but here activeTab is set directly instead
                // of going through navigateTo.
                if (AuthSessionManager.hasFieldRole()) {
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

            override fun onSelectMission(missionId: String) {
                FieldWorkspaceCoordinator.selectedMissionId = missionId
                pushSpatialState()
            }

            override fun onSubmitMissionCheckin(missionId: String, statusCode: String, note: String) {
                Thread {
                    // currentFix is read once, so latitude and longitude come from the same fix
                    // even if it changes mid-call.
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

            override fun onSubmitShelterSync() {
                Thread {
                    val cLoc = currentFix
                    val near = if (cLoc != null) shelterRepo.getNearestShelters(cLoc.latitude, cLoc.longitude).firstOrNull() else shelterRepo.getAllShelters().firstOrNull()
                    // The first locally loaded shelter takes precedence over the nearest
                    // repository shelter. The repository shelter's values are used only for fields
                    // the local one lacks.
                    val shLocal = ShelterManager.SHELTERS.firstOrNull()
                    val sid = shLocal?.id ?: near?.id
                    if (sid.isNullOrBlank()) {
                        webToastMessage = "No certified shelter loaded to sync"
                    } else {
                        val occ = shLocal?.currentOccupancy ?: (near?.currentOccupancy ?: 0)
                        val capv = shLocal?.capacity ?: (near?.capacity ?: 0)
                        // Falls back from the local open status to the repository route status,
                        // and then to "open".
                        val stat = shLocal?.openStatus ?: (near?.routeStatus ?: "open")
                        val tx = transportCascade.submitShelterOccupancySync(sid, occ, capv, stat)
                        webToastMessage = if (tx.success) "Shelter synced: ${tx.statusText}" else (tx.error ?: "Shelter sync failed")
                    }
                    runOnUiThread { pushSpatialState() }
                }.start()
            }

            override fun onSetTransportTier(tierName: String) {
                // Tier names match case-insensitively. An unknown name selects AUTO_CASCADE.
                val parsedTier = SwarmNodeRouter.TransportTier.entries.firstOrNull { it.name.equals(tierName, ignoreCase = true) } ?: SwarmNodeRouter.TransportTier.AUTO_CASCADE
                SwarmNodeRouter.setPreferredTransportTier(this@MainActivity, parsedTier)
                webToastMessage = "Transport set: ${parsedTier.shortPill}"
                pushSpatialState()
            }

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

            override fun onDownloadApk(url: String) {
                AppUpdateChecker.launchApkDownload(this@MainActivity, url)
            }

            override fun onForceRefreshAll() {
                if (this@MainActivity::locationProvider.isInitialized && locationProvider.hasLocationPermission()) {
                    // refreshNow may return null. Only a returned fix replaces currentFix and is
                    // forwarded to an open report wizard.
                    locationProvider.refreshNow()?.let { fresh ->
                        currentFix = fresh
                        reportWizardInstance?.updateActiveFix(fresh)
                    }
                    locationProvider.start()
                }
                // Falls back to the provider's last known fix when no current fix exists.
                val fresh = currentFix ?: (if (this@MainActivity::locationProvider.isInitialized) locationProvider.getLastKnownFix() else null)
                if (fresh != null) {
                    lastContextFetchFix = fresh
                    // Stored in epoch seconds, e.g. 1,700,000,123,456 ms becomes 1,700,000,123.
                    lastContextFetchEpochSec = System.currentTimeMillis() / 1000L
                    val (lat, lon) = fresh.rounded(6)
                    PublicContextManager.fetchContext(lat, lon, applicationContext) { runOnUiThread { pushSpatialState() } }
                } else {
                    // A cached place at 0.0 counts as unknown and no fetch is made. This path does
                    // not update the last-fetch position or time.
                    val cached = contextRepo.getCachedContext()
                    val lat = cached?.place?.latitude?.takeIf { it != 0.0 }
                    val lon = cached?.place?.longitude?.takeIf { it != 0.0 }
                    if (lat != null && lon != null) {
                        PublicContextManager.fetchContext(lat, lon, applicationContext) { runOnUiThread { pushSpatialState() } }
                    }
                }

                refreshAllPinnedPlacesOnline(true)
                syncSignedInCitizenProfile()

                // The steps run in this order on one thread. A failure in any step skips the rest,
                // yet the toast and UI push below still happen.
                Thread {
                    try {
                        SwarmNodeRouter.discoverDirectoryFromSeeds(applicationContext)
                        SwarmNodeRouter.fetchBootstrap(applicationContext)
                        RelayNumbersManager.fetchAndVerifyRelayNumbers(this@MainActivity)
                        transportCascade.flushPendingReports()
                    } catch (_: Throwable) {}
                    runOnUiThread {
                        // Shown even when a refresh step above failed.
                        webToastMessage = "Live telemetry & watchlists refreshed"
                        updateStatusStrip()
                        pushSpatialState()
                    }
                }.start()
            }

            override fun onRefreshPinnedPlace(pinId: String) {
                refreshSinglePinnedPlace(pinId)
            }

            override fun onRequestAppPermissions() {
                requestMissingAppPermissions(true)
            }
        }
    }
}
