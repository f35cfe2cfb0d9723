package lk.gov.dmc.sldms.mobile

import org.json.JSONException

/**
 * Interface for sending incident reports to remote servers.
 */
fun interface OnlineTransport {
    /**
     * Declared so Java callers see JSONException as checked.
     */
    @Throws(JSONException::class)
    fun sendReport(report: IncidentReport, dmsUrl: String, timeoutMs: Int): Pair<Boolean, String>
}
