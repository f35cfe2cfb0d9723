package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Starts the system SMS composer. True when the activity was started, false on any failure.
 */
class DefaultComposerFallback(private val context: Context) : ComposerFallback {
    override fun launchComposer(destination: String, body: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$destination")).apply {
                putExtra("sms_body", body)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
