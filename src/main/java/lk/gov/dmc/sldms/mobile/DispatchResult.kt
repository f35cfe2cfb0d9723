package lk.gov.dmc.sldms.mobile

/**
 * Outcome of [EmergencyDispatchManager.dispatchAutomatic].
 */
sealed class DispatchResult {
    data class SentApi(val serverRef: String) : DispatchResult()
    data class NoGateways(val message: String) : DispatchResult()
    data class SentSms(val targetRelay: String, val retryIndex: Int) : DispatchResult()
    data class AllRelaysFailed(val error: String) : DispatchResult()
    data class ComposerLaunched(val relayNumber: String) : DispatchResult()
    data class PermissionRequired(val reportId: String) : DispatchResult()
}
