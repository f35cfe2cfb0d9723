package lk.gov.dmc.sldms.mobile

/**
 * Staff registered under a provider.
 */
data class ProviderStaff(
    val id: String,
    val providerId: String,
    val fullName: String,
    val phone: String,
    val roleTitle: String,
    val isOperator: Boolean = true,
    val isAdmin: Boolean = false,
    val qualifications: List<String> = emptyList(),
    var active: Boolean = true
)
