package lk.gov.dmc.sldms.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import lk.gov.dmc.sldms.mobile.core.LocationProvider
import lk.gov.dmc.sldms.mobile.ui.ReportWizard

class MainActivity : Activity() {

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

    // ─── Screen Registry ──────────────────────────────────────────────────────
    enum class NavTab {
        HOME,
        WEATHER,
        SHELTERS,
        REPORT,
        AID,
        ACCOUNT,
        FIELD_MODE
    }

    enum class OverlayScreen { NONE, PIN_LOCATION, ONBOARDING, SIGN_IN, WEATHER_DETAIL, HAZARD_TREND_DETAIL, SEVEN_DAY_FORECAST }

    private var activeTab: NavTab? = null   // null = no nav tab selected

    private var activeOverlay = OverlayScreen.NONE
    // Alert keys the user has dismissed
    private val dismissedBannerKeys = mutableSetOf<String>()
    private var activeBannerKey: String? = null   // key of the alert currently shown in the strip
    private var activeBannerText: String? = null
    lateinit var locationProvider: LocationProvider

    // Receives the photo bytes picked or captured in onActivityResult.
    var reportWizardInstance: ReportWizard? = null

    private var spatialWebShell: SpatialGlassWebShell? = null

    // Transient toast text for the web shell, set before pushSpatialState().
    @Volatile
    private var webToastMessage: String? = null

    // Runtime permissions requested as one grouped system dialog:
    //   • Location (fine+coarse) and SMS send/receive.
    //   • READ_PHONE_STATE and READ_PHONE_NUMBERS.
    //   • BLUETOOTH_SCAN / BLUETOOTH_ADVERTISE / BLUETOOTH_CONNECT (API 31+).
    //   • POST_NOTIFICATIONS and NEARBY_WIFI_DEVICES (API 33+).
    // Permissions already held are skipped.
    private fun buildRequiredRuntimePermissions(): MutableList<String> {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE
        )
        perms.add(Manifest.permission.READ_PHONE_NUMBERS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
            perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        return perms
    }

    private fun requestMissingAppPermissions(userInitiated: Boolean = false) {
        val required = buildRequiredRuntimePermissions()
        val missing = required.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        if (missing.isEmpty()) {
            if (userInitiated) {
                webToastMessage = "✓ All radio, SMS, location & alert permissions granted"
                pushSpatialState()
            }
            return
        }

        // An automatic request always shows the system dialog. A user-initiated request shows it
        // only if some missing permission still has a rationale to show. Otherwise the user is
        // sent to the app details settings screen.
        val needsSystemDialog = if (userInitiated) {
            missing.any { shouldShowRequestPermissionRationale(it) }
        } else {
            true
        }

        // A failed request or a failed settings launch is swallowed, so the caller never sees an
        // exception.
        runCatching {
            if (needsSystemDialog || !userInitiated) {
                // 1001 must match the code checked in onRequestPermissionsResult.
                requestPermissions(missing.toTypedArray(), 1001)
            } else {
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
     * Handles only request code 1001 from requestMissingAppPermissions. Results for other codes go
     * to the superclass only.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 1001) return

        // Any granted entry in the batch counts here. The check does not look at which permission
        // was granted.
        val locationGranted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        // The result can arrive before locationProvider is assigned, so start() is guarded by
        // isInitialized.
        if (locationGranted && ::locationProvider.isInitialized) {
            locationProvider.start()
        }

        updateStatusStrip()
        // Rebuilds HOME only when it is the visible native screen, with no overlay and no web
        // shell, so the screen can show the new permission state.
        if (activeOverlay == OverlayScreen.NONE && spatialWebShell == null && activeTab == NavTab.HOME) {
            navigateTo(NavTab.HOME)
        }
        pushSpatialState()
    }

    // Forwards each picked (2002) or captured (2003) image to the web shell
    // and to the ReportWizard.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2002 -> {
                // A cancelled pick returns before pushSpatialState, so the shell is not refreshed.
                if (resultCode != Activity.RESULT_OK) return

                // A multi-select result arrives as clipData. A single pick arrives as data.data.
                val clip = data?.clipData
                if (clip != null && clip.itemCount > 0) {
                    for (i in 0 until clip.itemCount) {
                        val uri = clip.getItemAt(i)?.uri ?: continue
                        // ok is false when the wizard is null or rejects the photo. An unreadable
                        // or empty item counts as true, so the loop moves on to the next item.
                        val ok = runCatching {
                            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            if (bytes != null && bytes.isNotEmpty()) {
                                attachWebPhotoBytes(bytes)
                                reportWizardInstance?.attachPhoto(bytes)?.first ?: false
                            } else {
                                true
                            }
                        }.getOrDefault(true)
                        if (!ok) break   // wizard did not accept the photo
                    }
                } else {
                    data?.data?.let { uri ->
                        runCatching {
                            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            if (bytes != null && bytes.isNotEmpty()) {
                                attachWebPhotoBytes(bytes)
                                // The wizard's accept or reject result is not checked for a single
                                // pick.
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
                    // A camera capture may return only a thumbnail Bitmap in the "data" extra. In
                    // that case it is re-encoded as JPEG at quality 88 before it is attached.
                    val thumb = data?.extras?.get("data") as? Bitmap
                    if (thumb != null) {
                        val bos = ByteArrayOutputStream()
                        thumb.compress(Bitmap.CompressFormat.JPEG, 88, bos)
                        val bytes = bos.toByteArray()
                        if (bytes.isNotEmpty()) {
                            attachWebPhotoBytes(bytes)
                            reportWizardInstance?.attachPhoto(bytes)
                        }
                    } else {
                        // When there is no thumbnail, the capture is read from the returned URI
                        // instead.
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
                // Pushed after every successful capture result, even when no bytes were attached.
                pushSpatialState()
            }
        }
    }

    // ─── View Binding ─────────────────────────────────────────────────────────
    private fun initViews() {
        contentContainer = findViewById(R.id.contentContainer)
        tvAppTitle = findViewById(R.id.tvAppTitle)
        tvAppSubtitle = findViewById(R.id.tvAppSubtitle)
        tvNetStatus = findViewById(R.id.tvNetStatus)
        tvGpsPill = findViewById(R.id.tvGpsPill)
        btnLangEn = findViewById(R.id.btnLangEn)
        btnLangSi = findViewById(R.id.btnLangSi)
        btnLangTa = findViewById(R.id.btnLangTa)
        btnHeaderHotline = findViewById(R.id.btnHeaderHotline)
        alertBannerStrip = findViewById(R.id.alertBannerStrip)
        tvAlertBannerText = findViewById(R.id.tvAlertBannerText)
        btnAlertBannerDismiss = findViewById(R.id.btnAlertBannerDismiss)
        navAlerts = findViewById(R.id.navAlerts)
        navHotlines = findViewById(R.id.navHotlines)
        navShelters = findViewById(R.id.navShelters)
        navReport = findViewById(R.id.navReport)
        navIdentity = findViewById(R.id.navIdentity)
        bottomNav = findViewById(R.id.bottomNav)

        // A dismissed key is remembered, so the same alert is not shown again in the strip. The
        // hazard check then runs again and may show the next undismissed alert.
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
        // The header hotline button always dials "117".
        btnHeaderHotline.setOnClickListener { dialHotline("117") }
        tvGpsPill.setOnClickListener { triggerEmnetContextPull() }

        // The EN button cycles the language rather than setting English. SI and TA set their
        // language directly.
        btnLangEn.setOnClickListener {
            cycleLanguage()
        }

        btnLangSi.setOnClickListener {
            setLanguage("SI")
        }

        btnLangTa.setOnClickListener {
            setLanguage("TA")
        }

        navAlerts.setOnClickListener { navigateTo(NavTab.HOME) }
        navHotlines.setOnClickListener { navigateTo(NavTab.WEATHER) }
        navShelters.setOnClickListener { navigateTo(NavTab.SHELTERS) }
        navReport.setOnClickListener { navigateTo(NavTab.REPORT) }
        navIdentity.setOnClickListener { navigateTo(NavTab.ACCOUNT) }
    }

    /**
     * The session is loaded before the intent is handled, so intent handling sees any restored
     * sign-in.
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
        // setIntent makes later reads of intent return this new one rather than the launch intent.
        setIntent(intent)
        // The result is ignored here, so an unhandled intent leaves the current screen as it is.
        handleIncomingIntent(intent)
    }
}
