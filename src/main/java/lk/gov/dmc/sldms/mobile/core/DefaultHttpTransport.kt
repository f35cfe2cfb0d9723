package lk.gov.dmc.sldms.mobile.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Default [HttpTransport] that opens a plain [HttpURLConnection] for the given URL.
 */
object DefaultHttpTransport : HttpTransport {
    /**
     * A URL whose scheme is not HTTP(S) makes this cast throw ClassCastException.
     */
    @Throws(IOException::class)
    override fun openConnection(url: URL): HttpURLConnection =
        url.openConnection() as HttpURLConnection
}
