/*
 * Holds one verified incident as an immutable value: only the id, type code, category code and
 * title must be given, and coordinates stay null when unknown.
 */
package lk.gov.dmc.sldms.mobile.data

data class VerifiedIncidentItem(
    val incidentId: String,
    val typeCode:   String,
    val categoryCode: String,
    val title:      String,
    val severity:   String = "HIGH",
    val verification: String = "VERIFIED",
    val gnPcode:    String = "",
    val latitude:   Double? = null,
    val longitude:  Double? = null,
    val verifiedAt: String = "",
)
