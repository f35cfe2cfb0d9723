// The start command's console (start.sh): runs MainActivity under Robolectric on DeviceHost and
// plays the page's part on the terminal. Each input line is one DmsNative call, e.g.
//   selectTab aid
//   searchGeoQuery Kotahena
//   submitIncidentReport {"categoryCode":"FL","situationCode":"FL-01","severity":"HIGH"}
//   addPinnedPlace Home LK1103045 "Kotahena East" Colombo Colombo 6.9494 79.8639
// plus ":open URL" (the browser: fetch a page, follow its redirects, hand an app link to the app),
// ":sms SENDER TEXT" (an incoming SMS), ":move LAT LON" (a new GPS fix), ":node CONTROL" (a
// control of the node stand-in: "offline?on=1", "offline?on=0", "reset", or "state" to print
// what it holds), ":net off|on" (the phone's data network) and ":photo FILE..." (the picker's or
// camera's answer to the activity the app last started for a result). ":native" leaves the app as
// a failed web-shell mount does (no shell, the native screens shown); then ":tap TEXT" taps what
// shows TEXT and ":pick N NAME" chooses NAME in the screen's Nth spinner. After each line it prints the state JSON (or, native,
// the text of the screen and of a dialog), the toasts, the notifications posted and the intents
// the app started. It ends at end of input. Not a test: surefire does not run it.
package lk.gov.dmc.sldms.mobile.stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import lk.gov.dmc.sldms.mobile.SpatialGlassWebShell
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppConsole {
    @Test
    fun run() {
        val controller = DeviceHost.launch()
        val bridge = DeviceHost.bridge(controller.get())
        var androidToasts = 0
        var pageToasts = 0
        var native = false
        val notifications = mutableSetOf<Notification>()
        /** The views shown: the dialog on top first, then the activity's window. */
        fun shown(): List<View> = (listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView) +
            controller.get().window.decorView).flatMap(DeviceHost::tree).filter { it.isShown }
        fun report() {
            DeviceHost.settle(2_500)
            // A submission still trying the nodes (the page shows its retry progress) is let finish.
            DeviceHost.settle(90_000) { controller.get().webRetryProgressText == null }
            SmsRelayGatewayStub.exchange(DeviceHost.context).forEach { println("sms in: $it") }
            DeviceHost.settle(1_000)
            if (!native) println("state: " + bridge.getInitialStateJson())
            else println("screen:\n" + shown().filterIsInstance<TextView>().map { it.plain() }.filter { it.isNotEmpty() }.joinToString("\n") { "  " + it.replace("\n", "\n  ") })
            if (ShadowToast.shownToastCount() > androidToasts) println("toast: " + ShadowToast.getTextOfLatestToast())
            androidToasts = ShadowToast.shownToastCount()
            PageStub.toasts().let { all -> all.drop(pageToasts).forEach { println("page toast: $it") }; pageToasts = all.size }
            shadowOf(DeviceHost.context.getSystemService(NotificationManager::class.java)).allNotifications
                .filter(notifications::add).forEach { n ->
                    println("notification: [${n.channelId}] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
            val app = shadowOf(controller.get().application)
            while (true) {
                val started = app.nextStartedActivity ?: break
                println("intent: ${started.action} ${started.dataString ?: ""} ${started.extras?.keySet()?.associateWith { started.extras?.get(it) } ?: ""}")
            }
            println("> ")
        }
        report()
        generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val words = tokens(line)
            runCatching {
                when (words[0]) {
                    ":open" -> browse(words[1])?.let { controller.newIntent(it) }
                    ":sms" -> SmsRelayGatewayStub.deliverIncomingSms(DeviceHost.context, words[1], words.drop(2).joinToString(" "))
                    ":move" -> DeviceHost.moveTo(words[1].toDouble(), words[2].toDouble())
                    ":node" -> (URL("https://h1.seed.example/__stub/" + words[1]).openConnection(Proxy.NO_PROXY) as HttpURLConnection)
                        .run {
                            if (words[1] != "state") requestMethod = "POST"
                            println("node: $responseCode " + (if (responseCode < 400) inputStream else errorStream)?.bufferedReader()?.readText().orEmpty())
                        }
                    ":net" -> DeviceHost.setOnline(words[1] == "on")
                    ":photo" -> answerPhotos(controller.get(), words.drop(1).map(::File))
                    ":native" -> {
                        DeviceHost.showNativeScreens(controller.get())
                        controller.get().navigateTo(controller.get().activeTab)
                        native = true
                    }
                    ":tap" -> {
                        val label = words.drop(1).joinToString(" ")
                        val texts = shown().filterIsInstance<TextView>()
                        var v: View = texts.firstOrNull { it.plain() == label } ?: texts.firstOrNull { label in it.plain() } ?: error("nothing shows \"$label\"")
                        while (!v.hasOnClickListeners()) v = v.parent as View
                        v.performClick()
                    }
                    ":pick" -> shown().filterIsInstance<Spinner>()[words[1].toInt() - 1].let { sp ->
                        val name = words.drop(2).joinToString(" ")
                        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it).toString() == name })
                    }
                    else -> call(bridge, words[0], words.drop(1))?.let { println("returned: $it") }
                }
            }.onFailure { println("error: $it") }
            report()
        }
    }

    private fun TextView.plain() = text.toString().replace("\u2060", "").trim()

    /**
     * The phone's picker or camera: answers the activity the app last started for a result with
     * [files], picked (one as the result's data, several as its clip data) or, for the camera,
     * captured (the image as the "data" bitmap extra).
     */
    private fun answerPhotos(activity: Activity, files: List<File>) {
        val asked = shadowOf(activity).nextStartedActivityForResult ?: error("no picker or camera was started")
        val result = Intent()
        if (asked.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            result.putExtra("data", BitmapFactory.decodeFile(files.single().path) ?: error("not an image: ${files[0]}"))
        } else {
            val uris = files.map { Uri.fromFile(it.absoluteFile) }
            if (uris.size == 1) result.data = uris[0]
            else result.clipData = ClipData.newRawUri("photos", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result)
    }

    /** Calls the bridge method [name] with [args] converted to its parameter types. */
    private fun call(bridge: SpatialGlassWebShell.NativeBridge, name: String, args: List<String>): Any? {
        val method = bridge.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }
            ?: error("no DmsNative.$name with ${args.size} argument(s)")
        val values = method.parameterTypes.zip(args).map { (type, arg) ->
            when (type) {
                Double::class.javaPrimitiveType -> arg.toDouble()
                Int::class.javaPrimitiveType -> arg.toInt()
                Boolean::class.javaPrimitiveType -> arg.toBoolean()
                else -> arg
            }
        }
        return method.invoke(bridge, *values.toTypedArray())
    }

    /** The browser: prints the page's links and follows http redirects; returns an app link to open in the app. */
    private fun browse(url: String): Intent? {
        var next = url
        while (next.startsWith("http")) {
            val conn = URL(next).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            val location = conn.getHeaderField("Location")
            if (conn.responseCode / 100 != 3 || location == null) {
                val page = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
                println("browser: ${conn.responseCode} $next")
                Regex("href=\"([^\"]+)\"").findAll(page).forEach { println("link: " + URL(URL(next), it.groupValues[1].replace("&amp;", "&"))) }
                return null
            }
            next = if (location.startsWith("http") || location.startsWith("/")) URL(URL(next), location).toString() else location
        }
        println("browser: opening $next in the app")
        return Intent(Intent.ACTION_VIEW, Uri.parse(next))
    }

    /** Words of a line: a JSON object or array as one word, "quoted words", else split on spaces. */
    private fun tokens(line: String): List<String> {
        val name = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        if (rest.startsWith("{") || rest.startsWith("[")) return listOf(name, rest)
        return listOf(name) + Regex("\"([^\"]*)\"|(\\S+)").findAll(rest).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
    }
}
