package lk.gov.dmc.sldms.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.widget.Toast

/**
 * Receives incoming SMS, joins multipart messages per sender and hands the text to
 * [SwarmNodeRouter]; recognized acknowledgments are shown as a toast.
 */
class CitizenSmsAckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (messages.isEmpty()) return

        val appContext = context.applicationContext
        messages
            .groupBy { it.originatingAddress ?: "unknown" }
            .forEach { (_, parts) ->
                val body = parts.joinToString(separator = "") { it.messageBody ?: "" }.trim()
                if (body.isBlank()) return@forEach

                // True when SwarmNodeRouter recognized the text as an acknowledgment.
                val parsed = SwarmNodeRouter.handleIncomingRelaySmsAck(appContext, body)
                if (parsed) {
                    val summary = SwarmNodeRouter.lastAckSummaryText ?: "✓ DMS Verified Update"
                    Handler(Looper.getMainLooper()).post {
                        runCatching {
                            Toast.makeText(appContext, summary, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
    }
}
