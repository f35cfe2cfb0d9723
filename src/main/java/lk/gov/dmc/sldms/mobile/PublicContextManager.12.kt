package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem
import lk.gov.dmc.sldms.mobile.data.PublicContext

class PublicContextManager {

    data class AdminUnit(
        val pcode: String,
        val nameEn: String,
        val nameSi: String? = null,
        val nameTa: String? = null,
        val level: String
    )

    data class ContextAlerts(
        val items: List<ContextAlertItem>,
        val source: String,
        val updatedAt: String? = null,
    )

    data class ContextAlertItem(
        val alertId: String,
        val hazardType: String,
        val severity: String,
        val title: String,
        val issuedAt: String,
        val expiresAt: String? = null,
        val distanceKm: Double? = null,
        val source: String,
    )

   /**
    * Builds banner candidates with current-location entries first, then pins in list order.
    * Nothing is deduplicated, so one alert can appear once for the current location and once per
    * pin. Pins without context are skipped.
    */
   fun collectActiveHazardCandidates(
        currentContext: PublicContext?,
        pinnedPlaces: List<PinnedPlaceItem>,
        dismissedKeys: Set<String>,
    ): List<HazardBannerCandidate> {
        val out = mutableListOf<HazardBannerCandidate>()

        // Local Current Location Context
        if (currentContext != null) {
            val localPlaceName = currentContext.place?.gnDivision ?: "Your Location"
            // Every location without a resolved GN code shares the key suffix "LOCAL". Dismissing
            // such a banner therefore hides it for any other unresolved location too.
            val localGnPcode = currentContext.place?.gnPcode ?: "LOCAL"

            // 1. Local Flood Risk
            if (currentContext.floodExposure?.atRisk == true) {
                val title = "🚨 Flood Risk at $localPlaceName"
                val body = "Active flood exposure warning detected for your current location."
                val storageKey = "LOCAL_FLOOD_$localGnPcode"
                val notificationKey = storageKey

                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert("", "", "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, "LOCAL"))
                }
            }

            // 2. Local hazard alerts
            currentContext.alerts.forEach { alert ->
                if (!isActionableHazardAlert(alert.severity, alert.affectedAreas)) return@forEach
                
                val title = "⚠️ ${alert.titleEn}"
                val body = "Alert active for $localPlaceName (${alert.severity})"
                val storageKey = "LOCAL_ALERT_${alert.id}_$localGnPcode"
                // The notification key puts the place code before the alert id, unlike the storage
                // key. Dismissal is checked only against the storage key, so the two must not be
                // swapped.
                val notificationKey = "LOCAL_ALERT_${localGnPcode}_${alert.id}"

                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert(alert.id, alert.hazardType, "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, "LOCAL"))
                }
            }
        }

        // Pinned Places Context
        pinnedPlaces.forEach { pin ->
            val pinContext = pin.context ?: return@forEach
            // This is the source tag for pin candidates; local ones use "LOCAL".
            val pinLabel = "PIN_${pin.id}"

            // 1. Pinned Flood Risk
            if (pinContext.floodExposure?.atRisk == true) {
                val title = "📌 Flood Alert: ${pin.label} (${pin.gnDivision})"
                val body = "Flood hazard risk detected at your pinned location ${pin.label}."
                val storageKey = "PIN_FLOOD_${pin.id}_${pin.gnPcode}"
                val notificationKey = storageKey

                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert("", "", "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, pinLabel))
                }
            }

            // 2. Pinned hazard alerts
            pinContext.alerts.forEach { alert ->
                if (!isActionableHazardAlert(alert.severity, alert.affectedAreas)) return@forEach
                
                val title = "📌 ${pin.label}: ${alert.titleEn}"
                val body = "Alert active for pinned location ${pin.gnDivision} (${alert.severity})"
                // Unlike the pinned flood key, this key leaves out the GN code. A dismissal holds
                // for this pin and alert whatever division the pin reports.
                val storageKey = "PIN_ALERT_${pin.id}_${alert.id}"
                val notificationKey = storageKey

                if (!dismissedKeys.contains(storageKey) && isPublicBroadcastAlert(alert.id, alert.hazardType, "$title $body", "")) {
                    out.add(HazardBannerCandidate(storageKey, notificationKey, title, body, pinLabel))
                }
            }
        }

        return out
    }

}
