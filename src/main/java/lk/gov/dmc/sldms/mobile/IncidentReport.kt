/*
 * Holds one incident report: its category and situation codes, location, reporter and attached
 * media. It also has mutable delivery fields (status, server reference, relay, retries, last
 * error, uploaded photo count, media sync state) that change after construction.
 */
package lk.gov.dmc.sldms.mobile

import java.util.UUID

/**
 * Each new instance gets a fresh random id and the current time, but copy() keeps both unless they
 * are passed explicitly.
 */
data class IncidentReport(
    val id: String = UUID.randomUUID().toString(),
    val categoryCode: String,
    val situationCode: String,
    val urgency: String = "immediate",
    val peopleAffected: Int = 1,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float = 15f,
    val note: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    var status: String = "QUEUED",
    var serverRef: String = "",
    var targetRelay: String = "",
    var retryCount: Int = 0,
    var lastError: String = "",
    val reporterId: String? = null,
    val reporterRole: String = "guest",
    val mediaPhotoRef: String = "",
    val mediaVoiceRef: String = "",
    val mediaPhotoBase64: String = "",
    val mediaPhotosBase64: List<String> = emptyList(),
    val mediaVoiceBase64: String = "",
    var uploadedPhotoCount: Int = 0,
    var mediaSyncStatus: String = "NONE",
) {
    /** Photo attachments: the non-blank entries of [mediaPhotosBase64], or else [mediaPhotoBase64] alone. */
    fun allPhotoAttachments(): List<String> {
        // A non-empty list always wins, so a list holding only blank entries returns empty and
        // never falls back to the single photo.
        if (mediaPhotosBase64.isNotEmpty()) return mediaPhotosBase64.filter { it.isNotBlank() }
        if (mediaPhotoBase64.isNotBlank()) return listOf(mediaPhotoBase64)
        return emptyList()
    }
}
