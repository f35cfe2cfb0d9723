/*
 * Sends report text as SMS through the SmsManager that SimSelectionHelper picks for the optional
 * subscription id. sendSms first calls isPermissionGranted. It then attaches sent and delivered
 * broadcasts, limited to this app's package, that carry the report id, destination and body. Any
 * failure returns false, and true only means SmsManager accepted the message.
 */
package lk.gov.dmc.sldms.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import lk.gov.dmc.sldms.mobile.core.SimSelectionHelper

/**
 * Android SMS transport for relay mode.
 *
 * Note: Once sent to SmsManager, delivery CANNOT be guaranteed.
 * Sent and delivered broadcasts are tagged with the report id.
 */
class AndroidSmsTransport(
    private val context: Context,
    private val explicitSubscriptionId: Int? = null,
) : SmsTransport {

    override fun isPermissionGranted(): Boolean {
        // Any exception from the permission check counts as not granted.
        return try {
            val granted = context.checkCallingOrSelfPermission(android.Manifest.permission.SEND_SMS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            granted
        } catch (_: Throwable) {
            false
        }
    }

    override fun sendSms(destination: String, text: String, reportId: String): Boolean {
        // Without SEND_SMS, return false before SmsManager is touched.
        if (!isPermissionGranted()) return false

        return try {
            val smsManager = SimSelectionHelper.resolveSmsManager(context, explicitSubscriptionId)

            // Recent Android versions need a mutability flag such as FLAG_IMMUTABLE on every
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same report is sent
            // again.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val hashCode = Math.abs(reportId.hashCode())

            val sentIntent = Intent("lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_SENT").apply {
                setPackage(context.packageName)
                putExtra("extra_report_id", reportId)
                putExtra("extra_relay_number", destination)
                putExtra("extra_sms_body", text)
            }

            val deliveredIntent = Intent("lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_DELIVERED").apply {
                setPackage(context.packageName)
                putExtra("extra_report_id", reportId)
                putExtra("extra_relay_number", destination)
                putExtra("extra_sms_body", text)
            }

            // Request codes come from the report id, with the delivered code one higher. Resending
            // the same report therefore reuses these PendingIntents with updated extras.
            val sentPI = PendingIntent.getBroadcast(context, hashCode, sentIntent, flags)
            val deliveredPI = PendingIntent.getBroadcast(context, hashCode + 1, deliveredIntent, flags)

            val parts = smsManager.divideMessage(text)
            // Text longer than one SMS goes out as multipart, and every part shares the same two
            // intents, so a receiver may get one broadcast per part.
            if (parts != null && parts.size > 1) {
                smsManager.sendMultipartTextMessage(
                    destination,
                    null,
                    parts,
                    ArrayList<PendingIntent>(parts.size).also { list -> repeat(parts.size) { list.add(sentPI) } },
                    ArrayList<PendingIntent>(parts.size).also { list -> repeat(parts.size) { list.add(deliveredPI) } }
                )
            } else {
                // A single part, or a null split, is sent directly.
                smsManager.sendTextMessage(destination, null, text, sentPI, deliveredPI)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }
}
