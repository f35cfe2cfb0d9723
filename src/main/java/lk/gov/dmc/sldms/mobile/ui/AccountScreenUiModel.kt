/*
 * Immutable snapshot of what the account screen shows: visibility flags for its buttons and entry
 * point, nullable button labels, and the status chip text.
 */
package lk.gov.dmc.sldms.mobile.ui

data class AccountScreenUiModel(
    val isGuest: Boolean,
    val showSignInButton: Boolean,
    val showGnVerificationButton: Boolean,
    val gnVerificationButtonLabel: String?,
    val showFieldModeEntryPoint: Boolean,
    val fieldModeButtonLabel: String?,
    val statusChipText: String
)
