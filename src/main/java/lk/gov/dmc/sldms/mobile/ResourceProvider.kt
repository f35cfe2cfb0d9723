/*
 * Holds one resource provider's identity, contact details, terms, insurance and liability records;
 * all fields are read-only except isVerified, which can change after construction.
 */
package lk.gov.dmc.sldms.mobile

data class ResourceProvider(
    val id: String,
    val name: String,
    val providerType: ProviderType,
    val category: ProviderCategory,
    val adminUserId: String?,
    val contactPhone: String,
    val contactEmail: String = "",
    val termsMode: TermsMode,
    val paymentTerms: String = "",
    val insurancePolicyNumber: String = "",
    val insuranceNotes: String = "",
    val liabilityWaiverSigned: Boolean = false,
    val liabilityNotes: String = "",
    var isVerified: Boolean = false
)
