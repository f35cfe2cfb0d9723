package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.TransmissionResult
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.VerifiedIncidentItem

/**
 * Immutable state snapshot for the Glass View.
 * Defaults are read from the current app managers at construction time.
 */
data class SpatialGlassHostSnapshot(
    // Navigation
    val activeTab: String = "home",
    val activeSubView: String = "",
    // Language
    val lang: String = StitchThemeManager.currentLang,
    // Context
    val context: PublicContext? = null,
    val isOffline: Boolean = PublicContextManager.isOffline,
    val offlineRelativeTime: String? = PublicContextManager.offlineRelativeTime,
    // Connectivity
    val internetAvailable: Boolean = true,
    val emnetAvailable: Boolean = true,
    // GPS
    val gpsStatusLabel: String = "Locating...",
    val gpsLocked: Boolean = false,
    val gpsAccuracyM: Double? = null,
    val gpsFix: LocationFix? = null,
    // Shelters
    val shelters: List<CertifiedShelterItem> = emptyList(),
    // Pinned places
    val pinnedPlaces: List<PinnedPlaceItem> = emptyList(),
    // Auth
    val authState: AuthState = AuthSessionManager.getCurrentState(),
    val citizenProfile: CitizenProfile? = AuthManager.currentSession?.profile,
    // Outbox / reports
    val outboxReports: List<IncidentReportDraft> = emptyList(),
    val verifiedIncidents: List<VerifiedIncidentItem> = emptyList(),
    // Aid system
    val aidRequests: List<AidRequest> = emptyList(),
    val aidPledges: List<AidPledge> = emptyList(),
    val householdProfile: HouseholdProfile = HouseholdProfile(),
    // Mesh / transport counts
    val pigeonCount: Int = PigeonRelayManager.carriedFrames.size,
    val emnetRelayCount: Int = 0,
    // Swarm node routing
    val activeNodeUrl: String = SwarmNodeRouter.getActiveBaseUrl(),
    val knownNodes: List<String> = SwarmNodeRouter.knownNodes.toList(),
    val transportTier: SwarmNodeRouter.TransportTier = SwarmNodeRouter.transportTier,
    val lastSmsAck: String? = SwarmNodeRouter.lastAckSummaryText,
    // Banner, update and submission status
    val bannerMessage: String? = null,
    val updateApk: AppUpdateChecker.PublishedApkInfo? = AppUpdateChecker.latestUpdate,
    val attachedPhotoSizesBytes: List<Int> = emptyList(),
    val retryProgressText: String? = null,
    val lastReportOutcome: TransmissionResult? = null,
    val lastAidOutcome: TransmissionResult? = null,
    // UI overlay
    val toastMessage: String? = null,
    val actionBusy: Boolean = false,
    // Platform
    val platform: String = "android",
    // Permissions
    val locationGranted: Boolean = true,
    val smsGranted: Boolean = true,
    val simStateGranted: Boolean = true,
    val pigeonBleGranted: Boolean = true,
    val wifiDirectGranted: Boolean = true,
    val notificationsGranted: Boolean = true,
)
