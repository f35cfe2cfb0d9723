/*
 * Holds one incident report as a data class whose defaults supply a fresh id, a send timestamp and
 * a queued delivery state, and derives from it the photos to attach and whether it counts as
 * verified.
 */
package lk.gov.dmc.sldms.mobile.data

import java.util.UUID

/**
 * Each construction without a reportId gets a new random UUID, and timestampUnix is in seconds,
 * because milliseconds are divided by 1000.
 */
data class IncidentReportDraft(
    val reportId: String = UUID.randomUUID().toString(),
    val category: String,
    val severity: String,
    val description: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gnPcode: String = "",
    val gnName: String = "",
    val situationCode: String = "",
    val peopleAffected: Int = 1,
    val modifiers: Map<String, String> = emptyMap(),
    val impactCounts: Map<String, Int> = emptyMap(),
    val verificationStatus: String = "",
    val photoBase64: String? = null,
    val photoAttachmentsBase64: List<String> = emptyList(),
    val voiceBase64: String? = null,
    val photoRef: String? = null,
    val voiceRef: String? = null,
    val timestampUnix: Long = System.currentTimeMillis() / 1000,
    val isDelivered: Boolean = false,
    val transportChannel: String = "DATA",
    val deliveryStatusText: String = "Queued - will send when connected",
    val smsFrame: String = "",
    val serverRef: String? = null,
    val mediaSyncStatus: String = "NONE",
    val attachmentsUploadedCount: Int = 0,
    val attachmentsTotalCount: Int = 0,
) {
    /**
     * A non-empty attachment list wins even if every entry is blank, giving an empty result rather
     * than falling back to photoBase64.
     */
    fun allPhotoAttachments(): List<String> =
        when {
            photoAttachmentsBase64.isNotEmpty() -> photoAttachmentsBase64.filter { it.isNotBlank() }
            // The blank check rules out null, so the non-null assertion cannot throw.
            photoBase64.isNullOrBlank().not() -> listOf(photoBase64!!)
            else -> emptyList()
        }

    fun isVerifiedReport(): Boolean {
        val v = verificationStatus.trim().uppercase()
        val s = deliveryStatusText.trim().uppercase()
        // Both fields are compared trimmed and uppercased, and any status text containing VERIFIED
        // qualifies.
        return v == "VERIFIED" || v == "CONFIRMED_GN" || s == "VERIFIED" || s.contains("VERIFIED")
    }
}
