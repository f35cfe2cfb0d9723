package lk.gov.dmc.sldms.mobile

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/** The tests' view of the DMS node stand-in: what it received, and its controls (not through the phone's network). */
object Node {
    private const val BASE = "https://h1.seed.example/__stub/"

    fun state(): JSONObject = JSONObject(URL(BASE + "state").openConnection(Proxy.NO_PROXY).getInputStream().reader().readText())

    /** POSTs a control such as "reset" or "offline?on=1". */
    fun control(path: String) {
        val conn = URL(BASE + path).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.requestMethod = "POST"
        check(conn.responseCode / 100 == 2) { "stand-in control $path: ${conn.responseCode}" }
    }
}
