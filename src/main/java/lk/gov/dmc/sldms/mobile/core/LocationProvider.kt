/*
 * Wraps Android LocationManager to track the device position as a LocationFix plus a
 * LocationState, and pushes accepted fixes to registered callbacks. start() runs
 * checkProviderStatusAndRequest, which sets PermissionDenied or Off, or else reads cached
 * locations, registers updates on the fused, GPS, network and passive providers, and arms a
 * timeout on the main looper. Each incoming Location goes through handleAndroidLocation, which
 * stores it, switches to ActiveFix and notifies listeners when
 * LocationCoordinateUtils.shouldAcceptFix approves or no active fix exists. If the timeout fires
 * while still Locating, a fresh stored fix is promoted, and otherwise NoFixTimeout is set.
 * lastKnownFix and currentState are volatile fields shared by all these paths.
 */
package lk.gov.dmc.sldms.mobile.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class LocationProvider(
    private val context: Context,
    private val timeoutMs: Long = 20000L
) : ILocationProvider {

    companion object {
        /**
         * Minimum interval and displacement passed to requestLocationUpdates for fused, GPS and
         * network. The passive pair below applies only to the passive provider.
         */
        const val ACTIVE_MIN_TIME_MS = 8_000L
        const val ACTIVE_MIN_DISTANCE_M = 75f
        const val PASSIVE_MIN_TIME_MS = 5_000L
        const val PASSIVE_MIN_DISTANCE_M = 50f
        /**
         * Fused is used only when LocationManager lists this name in allProviders.
         */
        const val FUSED_PROVIDER_NAME = "fused"
    }

    /**
     * Either fine or coarse permission is enough. When this returns false,
     * checkProviderStatusAndRequest and refreshNow set PermissionDenied.
     */
    fun hasLocationPermission(): Boolean {
        val fineGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fineGranted || coarseGranted
    }

    /**
     * Null when the service is missing or not a LocationManager. Every method using it then
     * returns early or falls back to lastKnownFix.
     */
    private val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Copy-on-write, so notifyListeners can iterate while callbacks add or remove themselves.
     */
    private val listeners = CopyOnWriteArrayList<(LocationFix) -> Unit>()

    /**
     * Only makes a repeated stop a no-op. start re-runs the provider check whether or not this is
     * set.
     */
    @Volatile
    private var isStarted = false

    @Volatile
    private var lastKnownFix: LocationFix? = null

    @Volatile
    private var currentState: LocationState = LocationState.Locating

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by checkProviderStatusAndRequest. Cancelled by stop, handleAndroidLocation and a
     * fresh cached fix. It acts only if the state is still Locating. A stored fix older than 900
     * s, or no fix, ends in NoFixTimeout, which carries whatever fix exists so a stale position
     * stays available.
     */
    private val timeoutRunnable = Runnable {
        synchronized(this) {
            if (currentState is LocationState.Locating) {
                val fix = lastKnownFix
                if (fix != null && fix.isFresh()) {
                    currentState = LocationState.ActiveFix(fix)
                    notifyListeners(fix)
                } else {
                    currentState = LocationState.NoFixTimeout(fix)
                }
            }
        }
    }

    private val internalListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handleAndroidLocation(location)
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            // Deprecated but required by the interface. Handled by state refreshes when providers enable/disable instead.
        }
        // Enabling or disabling any provider re-runs the whole state check. Turning location off
        // yields Off, and turning it back on re-registers updates and re-arms the timeout.
        override fun onProviderEnabled(provider: String) {
            checkProviderStatusAndRequest()
        }
        override fun onProviderDisabled(provider: String) {
            checkProviderStatusAndRequest()
        }
    }

    /**
     * A second call does not return before the check: the provider check runs again, so start also
     * serves as a re-check.
     */
    override fun start() {
        if (isStarted) {
            checkProviderStatusAndRequest()
            return
        }
        isStarted = true
        checkProviderStatusAndRequest()
    }

    /**
     * Undoes only the pending timeout and the registrations of internalListener. currentState and
     * lastKnownFix are kept as they were.
     */
    override fun stop() {
        if (!isStarted) return
        isStarted = false
        mainHandler.removeCallbacks(timeoutRunnable)
        try {
            locationManager?.removeUpdates(internalListener)
        } catch (e: SecurityException) {
            // Ignored
        }
    }

    override fun getCurrentState(): LocationState = currentState

    override fun getLastKnownFix(): LocationFix? = lastKnownFix

    /**
     * A new listener receives the stored fix at once only while the state is ActiveFix, so a
     * timed-out fix is not replayed. Unlike notifyListeners, this call is not wrapped in try, so a
     * throwing listener throws to the caller.
     */
    override fun addLocationListener(listener: (LocationFix) -> Unit) {
        listeners.add(listener)
        lastKnownFix?.let { fix ->
            if (currentState is LocationState.ActiveFix) {
                listener.invoke(fix)
            }
        }
    }

    override fun removeLocationListener(listener: (LocationFix) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Every query is wrapped in runCatching, so a throwing LocationManager counts as disabled.
     * Fused is queried only when it appears in allProviders.
     */
    fun isAnyProviderEnabled(): Boolean {
        val lm = locationManager ?: return false
        val allProviders = runCatching { lm.allProviders }.getOrDefault(emptyList())
        val fusedEnabled = if (allProviders.contains(FUSED_PROVIDER_NAME)) {
            runCatching { lm.isProviderEnabled(FUSED_PROVIDER_NAME) }.getOrDefault(false)
        } else {
            false
        }
        val gpsEnabled = runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
        val networkEnabled = runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
        return fusedEnabled || gpsEnabled || networkEnabled
    }

    /**
     * The steps run in order: permission, then provider availability, then Locating, then the
     * cached-location query (which may already reach ActiveFix), then registration. The timeout is
     * armed only if no active fix resulted. An existing ActiveFix survives re-checks.
     */
    fun checkProviderStatusAndRequest() {
        if (!hasLocationPermission()) {
            currentState = LocationState.PermissionDenied
            return
        }
        if (!isAnyProviderEnabled()) {
            currentState = LocationState.Off
            return
        }

        if (currentState !is LocationState.ActiveFix) {
            currentState = LocationState.Locating
        }

        querySystemLastKnown()
        requestFrameworkUpdates()

        if (currentState !is LocationState.ActiveFix) {
            mainHandler.removeCallbacks(timeoutRunnable)
            // Removing first keeps a single pending timeout and restarts the full timeoutMs window
            // (20 s by default) on each call.
            mainHandler.postDelayed(timeoutRunnable, timeoutMs)
        }
    }

    /**
     * Returns synchronously with whatever lastKnownFix holds after the cached-location query. The
     * getCurrentLocation result on API 30+ arrives later on the main executor and only updates the
     * state and listeners.
     */
    override fun refreshNow(): LocationFix? {
        if (!hasLocationPermission()) {
            currentState = LocationState.PermissionDenied
            return null
        }

        querySystemLastKnown()

        // Request an active framework fix if this is API 30+
        val lm = locationManager
        if (lm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val allProviders = runCatching { lm.allProviders }.getOrDefault(emptyList())
                // Takes the first listed and enabled provider in the order fused, GPS, network.
                // For example, GPS is chosen when fused is absent and GPS is on.
                val activeProvider = listOf(FUSED_PROVIDER_NAME, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull { provider ->
                    allProviders.contains(provider) && runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
                }
                if (activeProvider != null) {
                    lm.getCurrentLocation(activeProvider, null, context.mainExecutor) { loc ->
                        if (loc != null) {
                            handleAndroidLocation(loc)
                        }
                    }
                }
            } catch (e: SecurityException) {
                currentState = LocationState.PermissionDenied
            } catch (e: Throwable) {
                // Fall back to the last known fix
            }
        }
        return lastKnownFix
    }

    /**
     * Picks the best cached location across the four providers using shouldAcceptFix. It adopts
     * that location if it beats the stored fix or if no active fix exists.
     */
    private fun querySystemLastKnown() {
        val lm = locationManager ?: return
        try {
            val providers = runCatching { lm.allProviders }.getOrDefault(emptyList())
            val candidateProviders = listOf(
                FUSED_PROVIDER_NAME,
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            )
            var bestLastLoc: LocationFix? = null
            for (provider in candidateProviders) {
                // An empty list, including one from a failed allProviders call, means every
                // candidate is tried. A name the system rejects yields null.
                if (providers.isEmpty() || providers.contains(provider)) {
                    val loc = try { lm.getLastKnownLocation(provider) } catch (e: IllegalArgumentException) { null }
                    if (loc != null) {
                        val fix = convertToFix(loc)
                        if (LocationCoordinateUtils.shouldAcceptFix(fix, bestLastLoc)) {
                            bestLastLoc = fix
                        }
                    }
                }
            }
            if (bestLastLoc != null) {
                val currentFix = lastKnownFix
                // A rejected location is still stored when the state is not ActiveFix. Only a
                // fresh one ends the search, cancels the timeout and notifies. For example, a
                // two-hour-old cached GPS point is stored, but the state is left unchanged.
                if (LocationCoordinateUtils.shouldAcceptFix(bestLastLoc, currentFix) || currentState !is LocationState.ActiveFix) {
                    lastKnownFix = bestLastLoc
                    if (bestLastLoc.isFresh()) {
                        mainHandler.removeCallbacks(timeoutRunnable)
                        currentState = LocationState.ActiveFix(bestLastLoc)
                        notifyListeners(bestLastLoc)
                    }
                }
            }
        } catch (e: SecurityException) {
            currentState = LocationState.PermissionDenied
        }
    }

    /**
     * Registers the same internalListener on each usable provider, with callbacks on the main
     * looper.
     */
    private fun requestFrameworkUpdates() {
        val lm = locationManager ?: return
        try {
            val providers = runCatching { lm.allProviders }.getOrDefault(emptyList())
            val providersToRegister = mutableListOf<String>()
            if (providers.contains(FUSED_PROVIDER_NAME)) {
                providersToRegister.add(FUSED_PROVIDER_NAME)
            }
            providersToRegister.add(LocationManager.GPS_PROVIDER)
            providersToRegister.add(LocationManager.NETWORK_PROVIDER)

            for (provider in providersToRegister) {
                // Fused is registered whenever it is listed, without an enabled check. GPS and
                // network need isProviderEnabled to return true.
                val available = if (provider == FUSED_PROVIDER_NAME && providers.contains(provider)) true
                                else runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
                if (available) {
                    try {
                        lm.requestLocationUpdates(
                            provider,
                            ACTIVE_MIN_TIME_MS,
                            ACTIVE_MIN_DISTANCE_M,
                            internalListener,
                            Looper.getMainLooper()
                        )
                    } catch (e: IllegalArgumentException) { /* ignore */ }
                }
            }

            // Passive is registered when it is listed or when the provider list is empty. A name
            // the system rejects is ignored.
            if (providers.isEmpty() || providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                try {
                    lm.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        PASSIVE_MIN_TIME_MS,
                        PASSIVE_MIN_DISTANCE_M,
                        internalListener,
                        Looper.getMainLooper()
                    )
                } catch (e: IllegalArgumentException) { /* ignore */ }
            }
        } catch (e: SecurityException) {
            currentState = LocationState.PermissionDenied
        }
    }

    /**
     * Entry point for Locations obtained elsewhere. It follows the same path as framework
     * callbacks.
     */
    fun onNewAndroidLocation(loc: Location) {
        handleAndroidLocation(loc)
    }

    /**
     * Any incoming location cancels the timeout, even one that is then rejected. A new fix is
     * accepted by shouldAcceptFix, or unconditionally while not ActiveFix, with no freshness
     * check, unlike cached locations.
     */
    fun handleAndroidLocation(location: Location) {
        mainHandler.removeCallbacks(timeoutRunnable)
        val newFix = convertToFix(location)
        val currentFix = lastKnownFix
        if (LocationCoordinateUtils.shouldAcceptFix(newFix, currentFix) || currentState !is LocationState.ActiveFix) {
            lastKnownFix = newFix
            currentState = LocationState.ActiveFix(newFix)
            notifyListeners(newFix)
        }
    }

    /**
     * Milliseconds are truncated to whole seconds, a missing accuracy becomes 0, and a null
     * provider name becomes gps. Mock detection uses isMock on API 31+ and the deprecated flag
     * below that.
     */
    private fun convertToFix(location: Location): LocationFix {
        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }
        return LocationFix(
            latitude = location.latitude,
            longitude = location.longitude,
            altitudeMsl = if (location.hasAltitude()) location.altitude else null,
            accuracyM = if (location.hasAccuracy()) location.accuracy else 0f,
            timestampUnix = location.time / 1000L,
            isMock = isMock,
            provider = location.provider ?: "gps"
        )
    }

    /**
     * Runs callbacks synchronously on the calling thread, in registration order.
     */
    private fun notifyListeners(fix: LocationFix) {
        listeners.forEach { listener ->
            try {
                listener(fix)
            } catch (e: Throwable) {
                // prevent individual listener failure from interrupting others
            }
        }
    }

    // For testing purposes
    fun setManualFixForTesting(fix: LocationFix) {
        // Bypasses shouldAcceptFix and always replaces the fix and state. A pending timeout stays
        // posted but does nothing once the state is ActiveFix.
        lastKnownFix = fix
        currentState = LocationState.ActiveFix(fix)
        notifyListeners(fix)
    }
}
