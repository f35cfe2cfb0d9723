/*
 * Plain data record for a professional profile, with every field defaulted.
 */
package lk.gov.dmc.sldms.mobile

/**
 * A profile built without arguments has blank strings and status "pending".
 */
data class ProfessionalProfile(
    val id: String = "",
    val kind: String = "",
    val credentialRef: String = "",
    val orgId: String = "",
    val status: String = "pending"
)
