/*
 * Holds relay envelopes handed over by peers until they can be delivered, and keeps them, the seen
 * ids and the on/off flag in shared preferences. ensureInitialized restores that state.
 * ingestPigeon filters each envelope and stores a hop-incremented copy. flushCarriedFrames sends
 * the stored copies online, or by SMS when there is no network, and removes each one that is
 * delivered. All calls share the singleton lists, sets and stats; only ingestPigeon and
 * flushCarriedFrames are synchronized.
 */
package lk.gov.dmc.sldms.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object PigeonRelayManager {

    private const val PREFS_NAME = "sldms_pigeon_relay"
    private const val KEY_CARRIED_FRAMES = "carried_frames"
    private const val KEY_SEEN_FRAME_IDS = "seen_frame_ids"
    private const val KEY_PIGEON_ENABLED = "pigeon_enabled"

    const val DEFAULT_MAX_CAPACITY = 100
    const val BATTERY_THRESHOLD_PCT = 20

    // Public configurable limits
    var maxCapacity = DEFAULT_MAX_CAPACITY
    var isPigeonModeEnabled = true

    val carriedFrames: MutableList<PigeonEnvelope> = CopyOnWriteArrayList()
    /**
     * Ids of accepted frames, used to reject duplicates; it is only added to, except in clearAll.
     */
    val seenFrameIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Kept in memory only; persistState never writes it.
     */
    val deliveredFrameIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    val stats = PigeonStats()

    /**
     * Merges the stored ids into the current set without clearing it. The carried list is replaced
     * only when stored text exists. Expired or unparseable envelopes are skipped. A thrown error
     * ends loading silently and leaves whatever was already restored.
     */
    fun ensureInitialized(context: Context?) {
        if (context == null) return
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            isPigeonModeEnabled = prefs.getBoolean(KEY_PIGEON_ENABLED, true)

            val seenRaw = prefs.getString(KEY_SEEN_FRAME_IDS, null)
            if (!seenRaw.isNullOrBlank()) {
                seenFrameIds.addAll(seenRaw.split(";").map { it.trim() }.filter { it.isNotEmpty() })
            }

            val carriedRaw = prefs.getString(KEY_CARRIED_FRAMES, null)
            if (!carriedRaw.isNullOrBlank()) {
                carriedFrames.clear()
                // This separator must match the one persistState joins with, or stored envelopes
                // would not split apart again.
                carriedRaw.split("\n---\n").forEach { raw ->
                    val trimmed = raw.trim()
                    if (trimmed.isNotEmpty()) {
                        val env = PigeonEnvelope.fromJson(trimmed)
                        if (env != null && !env.isExpired()) {
                            carriedFrames.add(env)
                        }
                    }
                }
            }
            stats.carriedCount = carriedFrames.size
        } catch (_: Throwable) {
        }
    }

    private fun persistState(context: Context?) {
        if (context == null) return
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val edit = prefs.edit()
            edit.putBoolean(KEY_PIGEON_ENABLED, isPigeonModeEnabled)

            val carriedStr = carriedFrames.joinToString("\n---\n") { it.toJson() }
            edit.putString(KEY_CARRIED_FRAMES, carriedStr)

            // Only 500 ids are kept. The set has no defined order, so which ids survive a restart
            // is arbitrary.
            val seenStr = seenFrameIds.take(500).joinToString(";")
            edit.putString(KEY_SEEN_FRAME_IDS, seenStr)
            // apply writes in the background, so the caller is not blocked.
            edit.apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * When set, the override is returned as is and the system battery is not read, for both level
     * and charging.
     */
    @Volatile
    var batteryLevelOverride: Int? = null

    @Volatile
    var isChargingOverride: Boolean? = null

    /**
     * Falls back to 100 when there is no context, no service, or a reading outside 0..100, so
     * missing data never causes throttling.
     */
    fun getBatteryLevel(context: Context?): Int {
        batteryLevelOverride?.let { return it }
        if (context == null) return 100
        return try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 } ?: 100
        } catch (_: Throwable) { 100 }
    }

    fun isCharging(context: Context?): Boolean {
        isChargingOverride?.let { return it }
        if (context == null) return false
        return try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            bm?.isCharging ?: false
        } catch (_: Throwable) { false }
    }

    /**
     * Below Android 12 this returns true without checking anything.
     */
    fun hasBluetoothPigeonPermissions(context: Context?): Boolean {
        if (context == null) return false
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
        } catch (_: Throwable) { false }
    }

    /**
     * ACCESS_WIFI_STATE is needed on every version; NEARBY_WIFI_DEVICES is also needed from
     * Android 13.
     */
    fun hasWifiDirectPigeonPermissions(context: Context?): Boolean {
        if (context == null) return false
        return try {
            val hasWifiState = context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
            if (!hasWifiState) return false
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
        } catch (_: Throwable) { false }
    }

    /**
     * Checks run in order: mode, battery, expiry, hop limit, duplicate, capacity. Every rejection
     * except ModeDisabled and CapacityDropped bumps its own counter. For example, at 15% and not
     * charging the result is BatteryLow(15); at 15% while charging the checks go on.
     */
    @Synchronized
    fun ingestPigeon(
        envelope: PigeonEnvelope,
        carrierPeerId: String = "",
        context: Context? = null,
        nowMs: Long = System.currentTimeMillis()
    ): IngestResult {
        if (!isPigeonModeEnabled) return IngestResult.ModeDisabled("Pigeon relay mode is paused by user")

        val batteryPct = getBatteryLevel(context)
        val charging = isCharging(context)
        if (batteryPct < BATTERY_THRESHOLD_PCT && !charging) {
            stats.batteryThrottledCount++
            return IngestResult.BatteryLow(batteryPct)
        }

        if (envelope.isExpired(nowMs)) {
            stats.expiredDroppedCount++
            return IngestResult.Expired(envelope.frameId, nowMs - envelope.createdAtEpochMs)
        }

        if (envelope.isHopLimitReached) {
            stats.hopExceededDroppedCount++
            return IngestResult.HopLimitExceeded(envelope.frameId, envelope.hopCount)
        }

        if (seenFrameIds.contains(envelope.frameId)) {
            stats.duplicateDroppedCount++
            return IngestResult.Duplicate(envelope.frameId)
        }

        // Pruning first frees slots held by expired frames before the capacity check runs.
        pruneExpired(nowMs)

        if (carriedFrames.size >= maxCapacity) {
            // A larger priority value is evicted first, and among equal values the oldest goes,
            // because negating the time makes the earliest frame the maximum. With stored
            // priorities 1 and 3, a new frame of priority 2 evicts the 3, while a new frame of
            // priority 5 is refused.
            val evictTarget = carriedFrames.maxWithOrNull(
                compareBy<PigeonEnvelope> { it.priority }.thenBy { -it.createdAtEpochMs }
            )
            if (evictTarget != null) {
                if (evictTarget.priority < envelope.priority) {
                    return IngestResult.CapacityDropped("Pigeon store full; cannot accept lower priority frame")
                } else {
                    carriedFrames.remove(evictTarget)
                    stats.evictedCount++
                }
            }
        }

        // The stored copy carries the incremented hop count, and the original frameId is recorded
        // as seen.
        val forwardEnvelope = envelope.incrementHop(carrierPeerId)
        carriedFrames.add(forwardEnvelope)
        seenFrameIds.add(envelope.frameId)
        stats.carriedCount = carriedFrames.size

        persistState(context)

        return IngestResult.Accepted(forwardEnvelope)
    }

    /**
     * The copy-on-write iterator walks a snapshot, so removing through the list does not disturb
     * the loop. The method returns how many expired frames it dropped.
     */
    fun pruneExpired(nowMs: Long = System.currentTimeMillis()): Int {
        var count = 0
        val iterator = carriedFrames.iterator()
        while (iterator.hasNext()) {
            val env = iterator.next()
            if (env.isExpired(nowMs)) {
                carriedFrames.remove(env)
                stats.expiredDroppedCount++
                count++
            }
        }
        stats.carriedCount = carriedFrames.size
        return count
    }

    /**
     * Connectivity is checked once, before the loop. Frames that fail online stay carried for the
     * next flush. Without a network, frames are sent by SMS to the primary relay number. If there
     * is no number or no SMS transport, frames are left in place and get no result entry.
     */
    @Synchronized
    fun flushCarriedFrames(
        context: Context?,
        onlineTransport: PigeonOnlineTransport = DefaultPigeonOnlineTransport,
        smsTransport: PigeonSmsTransport? = null,
        dmsUrl: String = "https://relay-hub.example",
        nowMs: Long = System.currentTimeMillis()
    ): List<PigeonDeliveryResult> {
        pruneExpired(nowMs)
        val results = mutableListOf<PigeonDeliveryResult>()
        if (carriedFrames.isEmpty()) return results

        // The loop runs over a sorted copy, so removals from carriedFrames do not affect it. Lower
        // priority values and then older frames go first.
        val pending = ArrayList(carriedFrames).sortedWith(
            compareBy<PigeonEnvelope> { it.priority }.thenBy { it.createdAtEpochMs }
        )
        val hasInternet = EmergencyDispatchManager.isNetworkConnected(context)

        for (env in pending) {
            if (hasInternet) {
                val (success, res) = onlineTransport.submitFrame(env.encodedFrame, dmsUrl)
                if (success) {
                    carriedFrames.remove(env)
                    deliveredFrameIds.add(env.frameId)
                    stats.deliveredCount++
                    results.add(PigeonDeliveryResult.DeliveredOnline(env.frameId, res ?: ""))
                } else {
                    results.add(PigeonDeliveryResult.Failed(env.frameId, "Online submit failed: $res"))
                }
            } else {
                // Try SMS relay fallback via RelayNumbersManager
                val primaryNum = RelayNumbersManager.getPrimaryRelayNumber(context)
                if (!primaryNum.isNullOrBlank() && smsTransport != null) {
                    val smsSent = smsTransport.sendFrameSms(primaryNum, env.encodedFrame)
                    if (smsSent) {
                        carriedFrames.remove(env)
                        deliveredFrameIds.add(env.frameId)
                        stats.deliveredCount++
                        results.add(PigeonDeliveryResult.DeliveredSms(env.frameId, primaryNum))
                    } else {
                        results.add(PigeonDeliveryResult.Failed(env.frameId, "SMS send to $primaryNum failed"))
                    }
                }
            }
        }

        stats.carriedCount = carriedFrames.size
        persistState(context)
        return results
    }

    /**
     * Resets the lists, every counter and both battery overrides. isPigeonModeEnabled and
     * maxCapacity are kept and written back when a context is given.
     */
    fun clearAll(context: Context? = null) {
        carriedFrames.clear()
        seenFrameIds.clear()
        deliveredFrameIds.clear()
        stats.carriedCount = 0
        stats.deliveredCount = 0
        stats.duplicateDroppedCount = 0
        stats.expiredDroppedCount = 0
        stats.hopExceededDroppedCount = 0
        stats.batteryThrottledCount = 0
        stats.evictedCount = 0
        batteryLevelOverride = null
        isChargingOverride = null
        persistState(context)
    }
}
