/*
 * Immutable snapshot of the field mode screen: authorization and effective role, per-section
 * visibility flags, the mission and review-queue lists, the nullable selected mission id, and a
 * status banner.
 */
package lk.gov.dmc.sldms.mobile.ui

import lk.gov.dmc.sldms.mobile.GnReviewItem
import lk.gov.dmc.sldms.mobile.MissionEntity

data class FieldModeUiModel(
    val isAuthorized: Boolean,
    val effectiveRole: String,
    val showMissionsSection: Boolean,
    val missions: List<MissionEntity>,
    val selectedMissionId: String?,
    val showShelterSyncAction: Boolean,
    val showGnQueueSection: Boolean,
    val gnQueueItems: List<GnReviewItem>,
    val showCodebookSection: Boolean,
    val showTransportDiagnostics: Boolean,
    val statusBanner: String,
)
