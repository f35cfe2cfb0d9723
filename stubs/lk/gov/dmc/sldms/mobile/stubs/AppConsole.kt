// The start command's console (start.sh): runs MainActivity under Robolectric on DeviceHost and
// plays the page's part on the terminal. Each input line is one DmsNative call, e.g.
//   selectTab aid
//   searchGeoQuery Kotahena
//   submitIncidentReport {"categoryCode":"FL","situationCode":"FL-01","severity":"HIGH"}
//   addPinnedPlace Home LK1103045 "Kotahena East" Colombo Colombo 6.9494 79.8639
// plus ":open URL" (the browser: fetch a page, follow its redirects, hand an app link to the app),
// ":sms SENDER TEXT" (an incoming SMS), ":move LAT LON" (a new GPS fix) and ":node CONTROL" (a
// control of the node stand-in: "offline?on=1", "offline?on=0", "reset"). After each line it
// prints the state JSON, the toasts and the intents the app started. It ends at end of input.
// Not a test: surefire does not run it.
package lk.gov.dmc.sldms.mobile.stubs

import android.content.Intent
import android.net.Uri
import lk.gov.dmc.sldms.mobile.SpatialGlassWebShell
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppConsole {
    @Test
    fun run() {
        val controller = DeviceHost.launch()
        val bridge = DeviceHost.bridge(controller.get())
        var androidToasts = 0
        var pageToasts = 0
        fun report() {
            DeviceHost.settle(2_500)
            SmsRelayGatewayStub.exchange(DeviceHost.context).forEach { println("sms in: $it") }
            DeviceHost.settle(1_000)
            println("state: " + bridge.getInitialStateJson())
            if (ShadowToast.shownToastCount() > androidToasts) println("toast: " + ShadowToast.getTextOfLatestToast())
            androidToasts = ShadowToast.shownToastCount()
            PageStub.toasts().let { all -> all.drop(pageToasts).forEach { println("page toast: $it") }; pageToasts = all.size }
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
                    ":node" -> (URL("https://h1.seed.example/__stub/" + words[1]).openConnection() as HttpURLConnection)
                        .run { requestMethod = "POST"; println("node: $responseCode") }
                    else -> call(bridge, words[0], words.drop(1))?.let { println("returned: $it") }
                }
            }.onFailure { println("error: $it") }
            report()
        }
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
