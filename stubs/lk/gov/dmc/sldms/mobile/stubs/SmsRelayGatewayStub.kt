// Stands in for the phone network's other end under Robolectric: the carrier and the EMNet SMS
// relay gateway. It takes what the app sends through SmsManager (a Robolectric shadow, named in
// src/test/resources/robolectric.properties), answers the carrier's sent/delivered results as the
// app's broadcasts, decodes the EMNet frame with the app's own codec and answers with the SMS the
// app expects, delivered to CitizenSmsAckReceiver as an incoming SMS: a type-5 receipt for a report,
// a type-10 context frame (from the DMS node stand-in's public context) for a context pull.
package lk.gov.dmc.sldms.mobile.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import com.android.internal.telephony.GsmAlphabet
import lk.gov.dmc.sldms.mobile.CitizenSmsAckReceiver
import lk.gov.dmc.sldms.mobile.EmnetFrameCodec
import lk.gov.dmc.sldms.mobile.P9Message
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import java.io.ByteArrayOutputStream
import java.net.Proxy
import java.net.URL

@Implements(SmsManager::class)
class SmsRelayGatewayStub : ShadowSmsManager() {

    /** One SMS the app handed to the carrier. */
    class Sent(val destination: String, val text: String, val sentIntent: PendingIntent?, val deliveryIntent: PendingIntent?)

    @Implementation
    override fun sendTextMessage(
        destinationAddress: String, scAddress: String?, text: String,
        sentIntent: PendingIntent?, deliveryIntent: PendingIntent?,
    ) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        synchronized(outbox) { outbox.add(Sent(destinationAddress, text, sentIntent, deliveryIntent)) }
    }

    /** The carrier's split (the real one needs the phone's SMS service): up to 160 characters is one part, else parts of 153. */
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = ArrayList(if (text.length <= 160) listOf(text) else text.chunked(153))

    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String, scAddress: String?, parts: ArrayList<String>,
        sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        synchronized(outbox) {
            outbox.add(Sent(destinationAddress, parts.joinToString(""), sentIntents?.firstOrNull(), deliveryIntents?.firstOrNull()))
        }
    }

    companion object {
        /** Every SMS sent since the last [exchange], oldest first. */
        val outbox = mutableListOf<Sent>()

        /** Every SMS sent so far (kept for inspection). */
        val log = mutableListOf<Sent>()

        /** The node whose public context answers a context pull. */
        var nodeUrl = "https://h1.seed.example"

        private const val GATEWAY_DEVICE_ID = 0x5A17
        private var counter = 1L

        /**
         * Plays the carrier and the relay for each SMS sent since the last call: reports the
         * carrier's sent and delivered results, then answers each complete EMNet message. Returns
         * the SMS bodies delivered back to the app.
         */
        fun exchange(context: Context): List<String> {
            val batch = synchronized(outbox) { outbox.toList().also { outbox.clear(); log.addAll(it) } }
            val frames = mutableMapOf<String, MutableList<Sent>>()
            for (sms in batch) {
                sms.sentIntent?.send(context, Activity.RESULT_OK, null)
                sms.deliveryIntent?.send(context, Activity.RESULT_OK, null)
                val fragment = runCatching { EmnetFrameCodec.parseP9Fragment(sms.text.trim()) }.getOrNull() ?: continue
                if (fragment.crcValid) frames.getOrPut(fragment.messageIdHex) { mutableListOf() }.add(sms)
            }
            val replies = mutableListOf<String>()
            for (parts in frames.values) {
                val msg = runCatching { EmnetFrameCodec.reassembleAndDecodeP9Frames(parts.map { it.text.trim() }) }.getOrNull() ?: continue
                val reply = answer(msg) ?: continue
                deliverIncomingSms(context, parts.first().destination, reply)
                replies.add(reply)
            }
            return replies
        }

        /** A context frame for a pull (type 9), else a receipt echoed with the relay's " OK". */
        private fun answer(msg: P9Message): String? = when (msg.msgType) {
            9 -> contextFrame(msg)
            else -> EmnetFrameCodec.buildType5ReceiptFrame(GATEWAY_DEVICE_ID, counter++, msg.deviceId, listOf(msg.counter)) + " OK"
        }

        private fun contextFrame(msg: P9Message): String? {
            val query = if (msg.hasCoords) "lat=${msg.latE5 / 1e5}&lon=${msg.lonE5 / 1e5}"
            else "gn=${msg.pinnedGns.firstOrNull() ?: return null}"
            val ctx = runCatching { JSONObject(URL("$nodeUrl/api/v1/public/context?$query").openConnection(Proxy.NO_PROXY).getInputStream().reader().readText()) }.getOrNull() ?: return null
            val alert = ctx.optJSONObject("alerts")?.optJSONArray("items")?.optJSONObject(0)
            val current = ctx.optJSONObject("weather")?.optJSONObject("current")
            val gauge = ctx.optJSONObject("gauges")?.optJSONArray("items")?.optJSONObject(0)
            val shelters = ctx.optJSONObject("shelters")?.optJSONArray("items")
            val exposure = ctx.optJSONObject("flood_exposure")
            val frame = P9Message(
                msgType = 10, deviceId = GATEWAY_DEVICE_ID, counter = counter++,
                gnPcode = ctx.getJSONObject("place").getJSONObject("gn").getString("pcode"),
                atRisk = exposure?.optBoolean("at_risk") == true,
                alertLevel = if (alert != null) 3 else 0,
                alertLabel = alert?.optString("title").orEmpty().take(24),
                depthCm = ((exposure?.optDouble("predicted_depth_m", 0.0) ?: 0.0) * 100).toInt(),
                etaMinutes = exposure?.optInt("eta_minutes") ?: 0,
                tempC = current?.optDouble("temperature_c", 28.0) ?: 28.0,
                rainMm = current?.optDouble("precipitation_mm", 0.0) ?: 0.0,
                windKmh = current?.optDouble("wind_kph", 10.0)?.toInt() ?: 10,
                humidityPct = current?.optInt("humidity_pct", 75) ?: 75,
                gaugeLevelCm = ((gauge?.optDouble("level_m", 0.0) ?: 0.0) * 100).toInt(),
                gaugeLabel = gauge?.optString("station_name").orEmpty().take(16),
                safeShelterCount = shelters?.length() ?: 0,
                shelterLabel = shelters?.optJSONObject(0)?.optString("name").orEmpty().take(16),
            )
            return EmnetFrameCodec.encodeBurstWithParity(frame).first()
        }

        /** Delivers [body] from [sender] to the app's SMS receiver, as the phone would. */
        fun deliverIncomingSms(context: Context, sender: String, body: String) {
            val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(deliverPdu(sender, body)))
                .putExtra("format", "3gpp")
            CitizenSmsAckReceiver().onReceive(context, intent)
        }

        /** A GSM 03.40 SMS-DELIVER PDU with the 7-bit default alphabet. */
        private fun deliverPdu(sender: String, body: String): ByteArray {
            val digits = sender.filter { it.isDigit() }
            val pdu = ByteArrayOutputStream()
            pdu.write(0x00) // no SMSC address
            pdu.write(0x04) // SMS-DELIVER, no more messages
            pdu.write(digits.length)
            pdu.write(if (sender.startsWith("+")) 0x91 else 0x81)
            digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach {
                pdu.write(Integer.parseInt("${it[1]}${it[0]}", 16))
            }
            pdu.write(0x00) // protocol id
            pdu.write(0x00) // 7-bit default alphabet
            pdu.write(byteArrayOf(0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00)) // service centre time stamp
            pdu.write(GsmAlphabet.stringToGsm7BitPacked(body)) // user data length + packed text
            return pdu.toByteArray()
        }
    }
}
