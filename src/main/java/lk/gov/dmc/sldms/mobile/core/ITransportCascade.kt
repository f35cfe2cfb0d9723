/*
 * Declares how SOS payloads, incident report drafts, aid requests and field updates are sent, each
 * returning a TransmissionResult. The three progress overloads delegate to their plain calls by
 * default, so implementers override them only to report progress. Queue flushing and media sync
 * default to 0. Mission check-in, shelter occupancy and GN decision calls fail unless overridden.
 */
package lk.gov.dmc.sldms.mobile.core

import lk.gov.dmc.sldms.mobile.AidRequest
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft

interface ITransportCascade {
    fun sendSos(payload: String): TransmissionResult

    /**
     * Without an override, onProgress is never invoked, not even on success.
     */
    fun sendSos(payload: String, onProgress: ((percent: Int, bytesSent: Long, totalBytes: Long) -> Unit)?): TransmissionResult {
        return sendSos(payload)
    }

    fun submitReportDraft(draft: IncidentReportDraft): TransmissionResult

    fun submitReportDraft(draft: IncidentReportDraft, onProgress: ((percent: Int, bytesSent: Long, totalBytes: Long) -> Unit)?): TransmissionResult {
        return submitReportDraft(draft)
    }

    fun submitAidRequest(request: AidRequest): TransmissionResult

    fun submitAidRequest(request: AidRequest, onProgress: ((percent: Int, bytesSent: Long, totalBytes: Long) -> Unit)?): TransmissionResult {
        return submitAidRequest(request)
    }

    fun sendReport(payload: String): TransmissionResult

    /**
     * The default does no work and returns 0.
     */
    fun flushPendingReports(): Int = 0

    fun syncPendingMedia(): Int = 0

    /**
     * The default ignores every argument and returns success = false on DATA with error
     * "Unsupported".
     */
    fun submitMissionCheckin(
        missionId: String,
        statusCode: String,
        note: String,
        latitude: Double? = null,
        longitude: Double? = null,
        batteryPct: Int = 100,
    ): TransmissionResult = TransmissionResult(
        success = false,
        channelUsed = CascadeChannel.DATA,
        statusText = "Failed",
        error = "Unsupported",
    )

    /**
     * Same failing default as the check-in call; openStatus defaults to "open".
     */
    fun submitShelterOccupancySync(
        shelterId: String,
        currentOccupancy: Int,
        capacity: Int,
        openStatus: String = "open",
    ): TransmissionResult = TransmissionResult(
        success = false,
        channelUsed = CascadeChannel.DATA,
        statusText = "Failed",
        error = "Unsupported",
    )

    fun submitGnDecision(
        citizenId: String,
        decision: String,
        notes: String,
        votersPage: String = "",
    ): TransmissionResult = TransmissionResult(
        success = false,
        channelUsed = CascadeChannel.DATA,
        statusText = "Failed",
        error = "Unsupported",
    )
}
