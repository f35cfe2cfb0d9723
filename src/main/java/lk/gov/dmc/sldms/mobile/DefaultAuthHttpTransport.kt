package lk.gov.dmc.sldms.mobile

import java.net.HttpURLConnection
import java.net.URL

/** [AuthHttpTransport] over HttpURLConnection. Network errors propagate to the caller. */
object DefaultAuthHttpTransport : AuthHttpTransport {
    override fun execute(method: String, url: String, headers: Map<String, String>, body: String?, timeoutMs: Int): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Non-2xx replies carry their text in errorStream, which is null when the body is empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
