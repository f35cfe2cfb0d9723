package lk.gov.dmc.sldms.mobile.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Transport seam for outbound HTTP/HTTPS calls. The default implementation opens an
 * [HttpURLConnection]; other implementations can be injected in its place.
 */
fun interface HttpTransport {
    /**
     * As a fun interface, any lambda taking a URL can serve as the transport.
     */
    @Throws(IOException::class)
    fun openConnection(url: URL): HttpURLConnection
}
