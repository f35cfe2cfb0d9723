package lk.gov.dmc.sldms.mobile

/**
 * What NoGmsNotificationManager did with an incoming mission call.
 */
sealed class CallHandlingOutcome {
    data class AlertTriggered(val call: MissionCallNotification, val overrode: Boolean) : CallHandlingOutcome()
    data class SuppressedQuietHours(val call: MissionCallNotification) : CallHandlingOutcome()
}
