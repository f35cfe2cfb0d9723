/*
 * Household size and vulnerable-member counts; the defaults describe four members including one
 * elderly, and updatedAt takes the construction time.
 */
package lk.gov.dmc.sldms.mobile

data class HouseholdProfile(
    val gnDivision: String = "LIVE-GPS",
    val totalMembers: Int = 4,
    val elderlyCount: Int = 1,
    val infantCount: Int = 0,
    val pregnantCount: Int = 0,
    val disabledCount: Int = 0,
    val chronicMedicalNeeds: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
