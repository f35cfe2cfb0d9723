/*
 * Keeps incident report drafts in memory, in one list guarded by locking on that list. Adding a
 * report replaces any entry with the same id and puts the new one first, so the list stays newest
 * first. Delivery and status updates swap the matching entry for an edited copy and do nothing
 * when no entry matches. Remote history is merged into matching local entries or appended, and
 * then the whole list is re-sorted by timestamp, newest first. Each read property returns a new
 * list built under the lock.
 */
package lk.gov.dmc.sldms.mobile.data

class ReportRepository {

    private val reports = mutableListOf<IncidentReportDraft>()

    /**
     * The filter builds a new list, so callers can iterate it while other threads keep changing
     * the repository.
     */
    val pendingReports: List<IncidentReportDraft>
        get() = synchronized(reports) { reports.filter { !it.isDelivered } }

    val allReports: List<IncidentReportDraft>
        get() = synchronized(reports) { reports.toList() }

    fun addReport(report: IncidentReportDraft) {
        synchronized(reports) {
            // Removing by id first keeps at most one entry per reportId, so adding the same report
            // twice replaces it instead of duplicating it.
            reports.removeAll { it.reportId == report.reportId }
            reports.add(0, report)
        }
    }

    fun upsertReport(report: IncidentReportDraft) = addReport(report)

    /**
     * Channel "DATA" gives "Sent" and any other channel gives "Sent by SMS".
     */
    fun markDelivered(reportId: String, channel: String, serverRef: String? = null) {
        synchronized(reports) {
            val idx = reports.indexOfFirst { it.reportId == reportId }
            if (idx >= 0) {
                val delivered = reports[idx].copy(
                    isDelivered = true,
                    transportChannel = channel,
                    deliveryStatusText = if (channel == "DATA") "Sent" else "Sent by SMS",
                    serverRef = serverRef
                )
                reports[idx] = delivered
            }
        }
    }

    fun markStatus(reportId: String, statusText: String, channel: String, serverRef: String? = null) {
        synchronized(reports) {
            val idx = reports.indexOfFirst { it.reportId == reportId }
            if (idx >= 0) {
                // A trimmed, case-insensitive "verified" counts as delivered. Any other text, such
                // as "Failed", sets isDelivered to false even if the report was delivered before.
                val isDelivered = statusText == "Sent" || statusText == "Sent by SMS" || statusText.trim().equals("VERIFIED", ignoreCase = true)
                val verificationStatus = if (statusText.trim().equals("VERIFIED", ignoreCase = true)) "VERIFIED" else reports[idx].verificationStatus
                // A null serverRef keeps the stored reference instead of erasing it.
                val updated = reports[idx].copy(
                    deliveryStatusText = statusText,
                    isDelivered = isDelivered,
                    transportChannel = channel,
                    serverRef = serverRef ?: reports[idx].serverRef,
                    verificationStatus = verificationStatus
                )
                reports[idx] = updated
            }
        }
    }

    fun getVerifiedReports(): List<IncidentReportDraft> = synchronized(reports) {
        reports.filter { it.isVerifiedReport() }
    }

    fun mergeRemoteHistory(remoteReports: List<IncidentReportDraft>) {
        synchronized(reports) {
            remoteReports.forEach { remote ->
                // A local report matches by its own id or by a server reference shared with the remote one
                val existingIdx = reports.indexOfFirst {
                    it.reportId == remote.reportId || (!it.serverRef.isNullOrBlank() && it.serverRef == remote.reportId) ||
                            (!remote.serverRef.isNullOrBlank() && it.serverRef == remote.serverRef)
                }
                if (existingIdx >= 0) {
                    val existing = reports[existingIdx]
                    // Merging never clears a local delivered flag, keeps the local verification
                    // status when the remote one is blank, and prefers the local serverRef.
                    reports[existingIdx] = existing.copy(
                        isDelivered = existing.isDelivered || remote.isDelivered,
                        verificationStatus = remote.verificationStatus.ifBlank { existing.verificationStatus },
                        deliveryStatusText = if (remote.isVerifiedReport()) "VERIFIED" else existing.deliveryStatusText,
                        serverRef = existing.serverRef ?: remote.serverRef
                    )
                } else {
                    // Unmatched remote reports go to the end, and the sort below moves them into
                    // place.
                    reports.add(remote)
                }
            }
            if (reports.size > 1) reports.sortByDescending { it.timestampUnix }
        }
    }

    fun clearAll() {
        synchronized(reports) { reports.clear() }
    }
}
