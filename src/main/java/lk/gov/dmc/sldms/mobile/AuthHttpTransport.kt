package lk.gov.dmc.sldms.mobile

/**
 * The HTTP seam every identity, field, profile and swarm call goes through.
 * Returns the status code and the response body (the error body on non-2xx).
 */
fun interface AuthHttpTransport {
    fun execute(method: String, url: String, headers: Map<String, String>, body: String?, timeoutMs: Int): Pair<Int, String>
}
