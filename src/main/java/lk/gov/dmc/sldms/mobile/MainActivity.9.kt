package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsetsController
import android.widget.FrameLayout
import lk.gov.dmc.sldms.mobile.core.LocationProvider
import lk.gov.dmc.sldms.mobile.core.PhotoAttachmentHelper

// This file shows one part of the MainActivity class. It covers tearing the activity down,
// mounting and refreshing the spatial glass web shell, and styling the system bars and
// attaching web photos. Members used here but declared elsewhere:
//   fun getLocationProvider(): LocationProvider
//   private fun createSpatialHostActions(): SpatialGlassHostActions
class MainActivity : Activity() {
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    lateinit var locationProvider: LocationProvider
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var smsStatusReceiverRegistered = false
    private var spatialWebShell: SpatialGlassWebShell? = null

    @Volatile
    private var webToastMessage: String? = null

    /** In-memory photos chosen from the WebView (at most 5, 5 MiB in total). */
    private val webAttachedPhotos = mutableListOf<ByteArray>()

    private val smsStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pushSpatialState()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val smsAckListener: (SwarmNodeRouter.DmsSmsAckRecord) -> Unit = {
        mainHandler.post { pushSpatialState() }
    }

    private val realTimeMonitorRunnable = object : Runnable {
        override fun run() {
            pushSpatialState()
        }
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(realTimeMonitorRunnable)
        synchronized(SwarmNodeRouter) { SwarmNodeRouter.ackListeners.remove(smsAckListener) }
        runCatching {
            if (globalLayoutListener != null) {
                window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener!!)
            }
        }
        // The flag is reset so a second call does not unregister again. runCatching absorbs the
        // exception thrown for a receiver that is not registered.
        if (smsStatusReceiverRegistered) {
            runCatching { unregisterReceiver(smsStatusReceiver) }
            smsStatusReceiverRegistered = false
        }
        // Unregister the network callback, if one was registered.
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            networkCallback?.let { cm?.unregisterNetworkCallback(it) }
        }
        // The provider may never have been set if setup stopped early. Reading it unset would
        // throw.
        if (::locationProvider.isInitialized) {
            locationProvider.stop()
        }
        spatialWebShell?.destroy()
        // Clearing the shell turns later pushSpatialState calls into no-ops, including
        // acknowledgement posts still queued on mainHandler.
        spatialWebShell = null
        super.onDestroy()
    }

    private fun mountSpatialGlassShell() {
        runCatching {
            StitchThemeManager.updateSystemNightFromContext(this)
            // The native layout is hidden first, and onFailure shows it again so the screen is not
            // left empty.
            findViewById<android.view.View?>(R.id.mainRootLayout)?.visibility = android.view.View.GONE
            val shell = SpatialGlassWebShell(this, createSpatialHostActions())
            spatialWebShell = shell
            findViewById<FrameLayout?>(android.R.id.content)?.addView(shell.webView)
            applySystemBarAppearance()
            shell.start()
        }.onFailure {
            findViewById<android.view.View?>(R.id.mainRootLayout)?.visibility = android.view.View.VISIBLE
        }
    }

    internal fun pushSpatialState() {
        val shell = spatialWebShell ?: return
        runCatching {
            shell.refreshState()
            // The toast is cleared only after a successful refresh, so a failed one keeps it for
            // the next push.
            webToastMessage = null
        }
    }

    private fun applySystemBarAppearance() {
        val isDark = StitchThemeManager.isDark()
        spatialWebShell?.updateSurfaceColor(isDark)
        val barColor = Color.parseColor(if (isDark) "#020810" else "#EEF4FF")
        runCatching {
            window.statusBarColor = barColor
            window.navigationBarColor = barColor
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The mask names both light flags, so passing 0 in dark mode clears them and gives
                // light icons on the dark bar.
                window.insetsController?.setSystemBarsAppearance(
                    if (isDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                )
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = if (isDark) {
                    // Only the two light flags are cleared and the other visibility flags are
                    // kept.
                    window.decorView.systemUiVisibility and
                        (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
                } else {
                    window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
            }
        }
    }

    private fun attachWebPhotoBytes(rawBytes: ByteArray) {
        synchronized(webAttachedPhotos) {
            // At most 5 photos, 5 MiB in total.
            if (webAttachedPhotos.size >= 5) return
            val capped = PhotoAttachmentHelper.capPhotoBytes(rawBytes)
            val usedBytes = webAttachedPhotos.sumOf { it.size }
            // Both limits are checked under the same lock. Example: with 4 MiB held, a 1.5 MiB
            // capped photo makes 5.5 MiB, over 5,242,880 bytes, and is dropped without notice.
            if (usedBytes + capped.size <= 5 * 1024 * 1024) {
                webAttachedPhotos.add(capped)
            }
        }
    }
}
