/*
 * Keeps an in-memory inbox of mission call notifications and decides for each call whether to
 * alert, using the current quiet-hour preferences. Calls reach handleIncomingCall directly, from
 * foreground polling of the pluggable transport, or after parseSmsFallbackFrame turns an SMS into
 * a notification. Acknowledgements go out through the same transport and flag the matching inbox
 * entry. The inbox, preferences and transport are shared singleton state, so preferences set
 * earlier apply to every later call.
 */
package lk.gov.dmc.sldms.mobile

import android.os.Build
import kotlin.math.absoluteValue

object NoGmsNotificationManager {

    private val inboxList = mutableListOf<MissionCallNotification>()
    /**
     * Returns a copy, so callers cannot change the inbox and do not see later additions.
     */
    val inbox: List<MissionCallNotification> get() = inboxList.toList()

    private var preferences: QuietPreferences = QuietPreferences()
    var transport: NoGmsTransport = InMemoryNoGmsTransport()

    /**
     * Detects whether the device is a Huawei device without GMS or a standard GMS Android device.
     */
    fun detectDeviceType(manufacturerOverride: String? = null): DeviceType {
        // Build access is guarded. On failure the blank manufacturer falls through to GMS_ANDROID.
        val manufacturer = manufacturerOverride ?: try { Build.MANUFACTURER } catch (e: Throwable) { "" }
        return if (manufacturer.contains("HUAWEI", ignoreCase = true)) {
            DeviceType.HUAWEI_NOGMS
        } else {
            DeviceType.GMS_ANDROID
        }
    }

    fun resolveDefaultPushChannel(deviceType: DeviceType, hasHmsCore: Boolean = true): PushChannel {
        return when (deviceType) {
            DeviceType.GMS_ANDROID -> PushChannel.FCM
            // Without the vendor push service, these devices depend on pollForegroundChannel.
            DeviceType.HUAWEI_NOGMS -> if (hasHmsCore) PushChannel.HMS else PushChannel.FOREGROUND_POLL
            DeviceType.IOS -> PushChannel.FCM
            DeviceType.FEATURE_PHONE -> PushChannel.SMS
        }
    }

    fun setQuietPreferences(prefs: QuietPreferences) {
        preferences = prefs
    }

    fun getQuietPreferences(): QuietPreferences {
        return preferences
    }

    fun clearInbox() {
        inboxList.clear()
    }

    /**
     * Records an incoming call and decides whether to alert, based on quiet hours and priority.
     */
    fun handleIncomingCall(
        call: MissionCallNotification,
        hour: Int,
        minute: Int
    ): CallHandlingOutcome {
        // Stored before the alert decision, so suppressed calls stay in the inbox and polling will
        // not handle them again.
        inboxList.add(call)

        val quietHours = preferences.isQuietHoursActive(hour, minute)
        val shouldPass = preferences.shouldAlert(call.priority, hour, minute)

        return if (shouldPass) {
            // Marks an alert as an override only when quiet hours are active and the priority is
            // CRITICAL or FLASH, in any case.
            val overrode = quietHours && (call.priority.equals("CRITICAL", ignoreCase = true) || call.priority.equals("FLASH", ignoreCase = true))
            CallHandlingOutcome.AlertTriggered(call, overrode = overrode)
        } else {
            CallHandlingOutcome.SuppressedQuietHours(call)
        }
    }

    /**
     * Acknowledges a mission call through the configured transport.
     */
    fun acknowledgeCall(dmsUrl: String, authToken: String, callId: String, via: String = "APP_PUSH"): Boolean {
        val call = inboxList.find { it.callId == callId }
        // The ack is sent even when callId is not in the inbox. Only a successful send for a known
        // call sets acknowledged.
        val success = transport.sendCallAck(dmsUrl, authToken, callId, via)
        if (success && call != null) {
            call.acknowledged = true
        }
        return success
    }

    /**
     * Polls the transport for pending calls and handles those not already in the inbox.
     */
    fun pollForegroundChannel(
        dmsUrl: String,
        authToken: String,
        hour: Int,
        minute: Int
    ): List<CallHandlingOutcome> {
        val pendingCalls = transport.fetchPendingCalls(dmsUrl, authToken)
        val outcomes = mutableListOf<CallHandlingOutcome>()
        for (call in pendingCalls) {
            // Skips calls whose callId is already in the inbox, so repeated polls return outcomes
            // only for new calls.
            if (inboxList.none { it.callId == call.callId }) {
                outcomes.add(handleIncomingCall(call, hour, minute))
            }
        }
        return outcomes
    }

    /**
     * Parse incoming SMS fallback frame.
     * Format: MSN:{code}:{priority}:{targetGnId}:{message_summary}
     */
    fun parseSmsFallbackFrame(frame: String): MissionCallNotification? {
        val cleanFrame = frame.trim()
        if (!cleanFrame.startsWith("MSN:")) return null

        // The limit of 5 keeps later colons inside the summary. "MSN:F1:flash:GN-3:road: blocked"
        // gives the summary "road: blocked" and the priority "FLASH".
        val parts = cleanFrame.split(":", limit = 5)
        if (parts.size < 5) return null

        val code = parts[1].trim()
        val priority = parts[2].trim().uppercase()
        val targetGnId = parts[3].trim()
        val message = parts[4].trim()

        return MissionCallNotification(
            callId = "sms-call-${(code + message).hashCode().absoluteValue}",
            missionId = "msn-$code",
            missionCode = code,
            priority = priority,
            summary = message,
            targetGnDivision = targetGnId,
            receivedVia = "SMS_FALLBACK"
        )
    }
}
