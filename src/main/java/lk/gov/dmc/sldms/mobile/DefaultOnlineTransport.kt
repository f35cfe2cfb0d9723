package lk.gov.dmc.sldms.mobile

/**
 * Default HTTP layer of [EmergencyDispatchManager.dispatchAutomatic].
 */
object DefaultOnlineTransport : OnlineTransport {
    override fun sendReport(report: IncidentReport, dmsUrl: String, timeoutMs: Int): Pair<Boolean, String> =
        IncidentReportManager.submitOnlineHttp(report, dmsUrl, timeoutMs)
}
