/*
 * Records one onboarding audit entry, with a random identifier and whole-second Unix timestamp
 * filled in when omitted.
 */
package lk.gov.dmc.sldms.mobile

import java.util.UUID

/**
 * Defaults are evaluated on each construction, so every event gets its own UUID and creation time.
 */
data class OnboardingAuditEvent(
    val eventId: String = UUID.randomUUID().toString(),
    val timestampUnix: Long = System.currentTimeMillis() / 1000L,
    val userId: String,
    val action: String,
    val stage: Int,
    val details: String
)
