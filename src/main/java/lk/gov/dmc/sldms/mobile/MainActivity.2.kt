package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.util.Locale
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.data.ContextRepository
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.ShelterRepository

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

    private val contextRepo = ContextRepository()
    val pinnedRepo = PinnedPlacesRepository()
    private val shelterRepo = ShelterRepository()

    private var activeLang = "en"

    private var currentFix: LocationFix? = null

    private var spatialWebShell: SpatialGlassWebShell? = null

    // Signature of the last rendered context, used to skip needless re-renders.
    private var lastRenderedContextSignature: String? = null
    @Volatile private var lastPinRefreshEpochMs: Long = 0L

    // SMS sent/delivered callbacks for reports.

    private val smsStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    private var smsStatusReceiverRegistered: Boolean = false

    // In-app hazard alert de-dup, persisted to shared preferences.

    // Keeps track of a notification key -> epoch seconds.

    private val notifiedHazardKeys = mutableMapOf<String, Long>()

    private fun registerSmsSentStatusReceiver() {
        if (smsStatusReceiverRegistered) return
        // A registration failure is swallowed and leaves the flag false, so a later call tries
        // again.
        runCatching {
            val filter = IntentFilter().apply {
                addAction("lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_SENT")
                addAction("lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_DELIVERED")
            }
            // Use RECEIVER_NOT_EXPORTED so the broadcast stays internal.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(smsStatusReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(smsStatusReceiver, filter)
            }
            smsStatusReceiverRegistered = true
        }
    }

    private fun computeContextSignature(): String {
        val ctx = contextRepo.getCachedContext()
        val placeDisp = ctx?.place?.displayName ?: "none"
        val gnPcode = ctx?.place?.gnPcode ?: "none"
        // A place coordinate of 0.0 counts as missing, so the current fix is used, then 0.0.
        val uLat = ctx?.place?.latitude?.takeIf { it != 0.0 } ?: currentFix?.latitude ?: 0.0
        val uLon = ctx?.place?.longitude?.takeIf { it != 0.0 } ?: currentFix?.longitude ?: 0.0
        // Locale.US keeps '.' as the decimal separator. Rounding to 4 places means 6.92712 and
        // 6.92714 both give "6.9271", so tiny moves don't change the signature.
        val coords = String.format(Locale.US, "%.4f,%.4f", uLat, uLon)

        val alertIds = ctx?.alerts?.joinToString(",") { it.id } ?: "none"
        val atRisk = ctx?.floodExposure?.atRisk ?: false
        val gaugesSig = ctx?.gauges?.joinToString(",") { it.toString() } ?: "none"
        val wxSig = ctx?.weather?.let { w ->
            "" + w.tempC + ":" + w.rain24hMm + ":" + w.windKmh + ":" + w.humidityPct + ":" + w.conditionEn + ":" + w.daily.size
        } ?: "none"

        // The shelter count comes from the context only when its list is non-empty; otherwise it
        // is the repository count within 25.0 of the coordinates.
        val shelterCount = ctx?.shelters?.takeIf { it.isNotEmpty() }?.size
            ?: shelterRepo.getNearbySheltersWithinRadius(uLat, uLon, 25.0).size
        val verifiedCount = ctx?.verifiedIncidents?.size ?: 0

        // Offline state and last-updated time are part of the signature.
        val offline = PublicContextManager.isOffline()
        val relTime = PublicContextManager.getOfflineRelativeTime() ?: ""

        // Include pinned places so their updates change the signature.
        val pinsSig = pinnedRepo.getPinnedPlaces().joinToString(";") { "" + it.id + ":" + it.gnPcode + ":" + it.latitude + ":" + it.longitude }

        // Any field change here forces a re-render, including the language and the offline
        // relative time.
        return "" + placeDisp + "|" + gnPcode + "|" + coords + "|" + alertIds + "|" + atRisk + "|" + gaugesSig + "|" + wxSig + "|" + shelterCount + "|" + verifiedCount + "|" + offline + "|" + relTime + "|" + pinsSig + "|" + activeLang
    }

    fun refreshSinglePinnedPlace(pinId: String) {
        val pins = pinnedRepo.getPinnedPlaces()
        val pin = pins.firstOrNull { it.id == pinId } ?: return

        // Fall back to the GN centroid when the pin has no usable coordinates.
        val gnCentroid = if (pin.latitude == null || pin.longitude == null || pin.latitude == 0.0) {
            GeoUnitsRepository.findGnByPcode(pin.gnPcode)
        } else null

        // A coordinate of 0.0 counts as unset. With no centroid, null is passed through.
        val useLat = pin.latitude?.takeIf { it != 0.0 } ?: gnCentroid?.latitude
        val useLon = pin.longitude?.takeIf { it != 0.0 } ?: gnCentroid?.longitude

        PublicContextManager.fetchContextForPinnedPlace(pin.gnPcode, useLat, useLon) { res ->
            res.onSuccess { domainCtx ->
                pinnedRepo.updatePinnedPlaceContext(pin.id, domainCtx, this@MainActivity)
                // The fetch callback may arrive off the main thread, so UI work is posted to it.
                runOnUiThread {
                    checkAndNotifyHazards()
                    val sig = computeContextSignature()
                    lastRenderedContextSignature = sig
                    // Re-renders only the HOME or WEATHER tab, and only when no overlay or spatial
                    // shell is showing.
                    if (activeOverlay == OverlayScreen.NONE && spatialWebShell == null && (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER)) {
                        navigateTo(activeTab)
                    }
                    pushSpatialState()
                }
            }
        }
    }

    fun refreshAllPinnedPlacesOnline(force: Boolean = false) {
        val pins = pinnedRepo.getPinnedPlaces()
        if (pins.isEmpty()) return

        val nowMs = System.currentTimeMillis()
        // Calls within 12 s of the last run are ignored unless force is set. The time is stamped
        // before any fetch, so failed fetches still use up the window.
        if (!force && (nowMs - lastPinRefreshEpochMs) < 12_000L) return
        lastPinRefreshEpochMs = nowMs

        pins.forEach { pin ->
            val gnCentroid = if (pin.latitude == null || pin.longitude == null || pin.latitude == 0.0) {
                GeoUnitsRepository.findGnByPcode(pin.gnPcode)
            } else null

            val useLat = pin.latitude?.takeIf { it != 0.0 } ?: gnCentroid?.latitude
            val useLon = pin.longitude?.takeIf { it != 0.0 } ?: gnCentroid?.longitude

            PublicContextManager.fetchContextForPinnedPlace(pin.gnPcode, useLat, useLon) { res ->
                res.onSuccess { domainCtx ->
                    pinnedRepo.updatePinnedPlaceContext(pin.id, domainCtx, this@MainActivity)
                    runOnUiThread {
                        checkAndNotifyHazards()
                        val sig = computeContextSignature()
                        // Re-renders only when the signature changed, unlike the single-pin
                        // refresh, which always re-renders.
                        if (sig != lastRenderedContextSignature) {
                            lastRenderedContextSignature = sig
                            if (activeOverlay == OverlayScreen.NONE && spatialWebShell == null && (activeTab == NavTab.HOME || activeTab == NavTab.WEATHER)) {
                                navigateTo(activeTab)
                            }
                        }
                        pushSpatialState()
                    }
                }
            }
        }
    }

    private fun loadNotifiedHazardKeys() {
        runCatching {
            val now = System.currentTimeMillis() / 1000L
            val prefs = getSharedPreferences("sldms_hazard_notif_dedup_v1", android.content.Context.MODE_PRIVATE)
            // runCatching is inline, so this returns from the whole function and leaves the map
            // untouched when nothing has been stored.
            val raw = prefs.getString("keys_v1", null) ?: return
            synchronized(notifiedHazardKeys) {
                notifiedHazardKeys.clear()
                raw.split("\n").forEach { line ->
                    if (line.isBlank()) return@forEach
                    // The last '|' splits key from timestamp, so keys that contain '|' still load.
                    // An index of 0 means an empty key, and that line is skipped.
                    val idx = line.lastIndexOf('|')
                    if (idx <= 0) return@forEach
                    val k = line.substring(0, idx)
                    val v = line.substring(idx + 1)
                    val ts = v.toLongOrNull() ?: return@forEach
                    // Keep only the last 24 hours.
                    val ageSec = now - ts
                    // A negative age (timestamp in the future) is dropped along with anything 24
                    // hours old or more.
                    if (ageSec in 0 until (24L * 60L * 60L)) {
                        notifiedHazardKeys[k] = ts
                    }
                }
            }
        }
    }

    private fun recordNotifiedHazardKey(key: String): Boolean {
        val now = System.currentTimeMillis() / 1000L
        synchronized(notifiedHazardKeys) {
            val existing = notifiedHazardKeys[key]
            // Returns true only when the key is new or its last record is at least 24 hours (86400
            // s) old. A repeat inside the window returns false and keeps the original timestamp.
            if (existing == null || (now - existing) >= (24L * 60L * 60L)) {
                notifiedHazardKeys[key] = now
                // Prune old keys.
                val toRemove = notifiedHazardKeys.filterValues { (now - it) >= (24L * 60L * 60L) }.keys
                toRemove.forEach { notifiedHazardKeys.remove(it) }
                // Keep map bounded.
                if (notifiedHazardKeys.size > 250) {
                    val sorted = notifiedHazardKeys.entries.sortedBy { it.value }
                    val overflow = notifiedHazardKeys.size - 250
                    sorted.take(overflow).map { it.key }.forEach { notifiedHazardKeys.remove(it) }
                }
                return true
            }
            return false
        }
    }

    private fun persistNotifiedHazardKeys() {
        runCatching {
            // The lines are built under the lock, then written outside it. apply() saves
            // asynchronously in "key|epochSeconds" lines that loadNotifiedHazardKeys parses.
            val lines = synchronized(notifiedHazardKeys) {
                notifiedHazardKeys.entries.joinToString("\n") { "" + it.key + "|" + it.value }
            }
            val prefs = getSharedPreferences("sldms_hazard_notif_dedup_v1", android.content.Context.MODE_PRIVATE)
            prefs.edit().putString("keys_v1", lines).apply()
        }
    }

}
