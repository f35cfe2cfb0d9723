/*
 * Immutable record of a citizen's identity, phone and reputation data, with a nested list of
 * professional profiles.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Every field has a default, so CitizenProfile() yields status "unverified", empty strings,
 * reputation 50 and confidence 0.5.
 */
data class CitizenProfile(
    val userId: String = "",
    val status: String = "unverified",
    val phoneE164: String = "",
    val phoneVerified: Boolean = false,
    val homeGnPcode: String = "",
    val nicNumberMasked: String = "",
    val nameOnNIC: String = "",
    val dob: String = "",
    val professionalProfiles: List<ProfessionalProfile> = emptyList(),
    val reputationScore: Int = 50,
    val reputationConfidence: Double = 0.5,
)
