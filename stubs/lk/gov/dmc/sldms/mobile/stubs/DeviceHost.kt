// Stands in for the phone the app runs on, under Robolectric (the host Android would be): it starts
// the server stand-ins, installs the Android Keystore stand-in, grants what the phone grants at
// install and what a user would grant, gives the device a network and a location fix, launches
// MainActivity through its lifecycle and hands out the object the WebView holds as `DmsNative`.
// Used by the tests and the start command.
package lk.gov.dmc.sldms.mobile.stubs

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import lk.gov.dmc.sldms.mobile.MainActivity
import lk.gov.dmc.sldms.mobile.R
import lk.gov.dmc.sldms.mobile.SpatialGlassWebShell
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.Security
import java.time.Duration

object DeviceHost {
    /** Kotahena East (LK1103045), a GN of the bundled admin units and of the node's seed. */
    const val KOTAHENA_LAT = 6.9494
    const val KOTAHENA_LON = 79.8639

    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES,
    )

    /** The manifest's install-time permissions, which the phone grants at install. */
    val INSTALL_PERMISSIONS = arrayOf(
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
    )

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Prepares the device, then launches MainActivity (onCreate, onStart, onResume) with a fix at [lat], [lon]. */
    fun launch(lat: Double? = KOTAHENA_LAT, lon: Double? = KOTAHENA_LON): ActivityController<MainActivity> {
        StubServers.ensureStarted()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*INSTALL_PERMISSIONS, *PERMISSIONS)
        setOnline(true)
        val lm = shadowOf(context.getSystemService(LocationManager::class.java)!!)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        if (lat != null && lon != null) lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lon))
        synchronized(PageStub.scripts) { PageStub.scripts.clear() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The page has loaded, as the WebView reports once index.html is up: state pushes reach it.
        webView(controller.get()).let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
        return controller
    }

    /** The object the WebView holds as `DmsNative`: what the page calls. */
    fun bridge(activity: MainActivity): SpatialGlassWebShell.NativeBridge =
        shadowOf(webView(activity)).getJavascriptInterface("DmsNative") as SpatialGlassWebShell.NativeBridge

    /** Leaves the app as a failed web-shell mount does: no shell, its native layout shown. */
    fun showNativeScreens(activity: MainActivity) {
        val field = MainActivity::class.java.getDeclaredField("spatialWebShell").apply { isAccessible = true }
        (field.get(activity) as SpatialGlassWebShell?)?.destroy()
        field.set(activity, null)
        activity.findViewById<View>(R.id.mainRootLayout)!!.visibility = View.VISIBLE
    }

    /** [v] and every view under it. */
    fun tree(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    /** The WebView the app mounts over its native layout. */
    fun webView(activity: MainActivity): WebView {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)!!
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<WebView>().first()
    }

    /** A new location fix from the GPS, 10 s after the last (the app asks for fixes 8 s apart at most). */
    fun moveTo(lat: Double, lon: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(context.getSystemService(LocationManager::class.java)!!).simulateLocation(location(lat, lon))
    }

    /** The phone without a data network: no host resolves, so each of the app's connections fails. */
    private val noDataNetwork = object : ProxySelector() {
        override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("no-data-network.invalid", 80)))
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    }
    private val dataNetwork: ProxySelector? = ProxySelector.getDefault()

    /**
     * Gives or takes the data network (the internet capability the app checks), as airplane mode
     * would: while it is off the app's connections fail. The other ends (the SMS relay gateway,
     * the stand-ins' controls) connect with Proxy.NO_PROXY.
     */
    fun setOnline(online: Boolean) {
        ProxySelector.setDefault(if (online) dataNetwork else noDataNetwork)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        for (callback in shadowOf(cm).networkCallbacks) {
            if (online) callback.onAvailable(cm.activeNetwork!!) else callback.onLost(cm.activeNetwork!!)
        }
    }

    /**
     * Runs the main looper while the app's own threads work, until [done] holds or [timeoutMs]
     * passes; returns whether [done] held.
     */
    fun settle(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    private fun location(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 8f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
}
