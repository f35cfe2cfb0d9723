/*
 * Holds one mission's asset, pilot, capacity limits, route sites, go/no-go checkpoint fields and
 * passenger list. Payload and headcount figures are recomputed from each passenger's boarding
 * status on every read. The checkpoint fields and the passenger list can change after creation, so
 * those figures always match the current entries.
 */
package lk.gov.dmc.sldms.mobile

import java.util.UUID

data class MissionManifest(
    val id: String = UUID.randomUUID().toString(),
    val missionId: String,
    val assetId: String,
    val assetName: String,
    val assetCategory: String,
    val pilotInCommandName: String,
    val pilotInCommandId: String,

    // Vehicle / Asset Payload Capacity
    val maxPayloadKg: Double,
    val maxPassengers: Int,
    val maxStretchers: Int,

    // Geospatial Itinerary details
    val departureSite: LandingSiteInfo,
    val landingSite: LandingSiteInfo,

    // Pre-Departure Decision Checkpoints
    var weatherChecks: WeatherWaterConditions = WeatherWaterConditions(),
    var systemAdvisory: String = "ADVISORY_CLEAR",
    var goNoGoDecision: String = "PENDING",
    var pilotDecisionReason: String = "",
    var decidedAtUnix: Long? = null,

    // Manifest list
    val passengers: MutableList<ManifestPassengerEntry> = mutableListOf(),
    val cargoNotes: String = ""
) {
    /**
     * Adds the weight of BOARDED and MANIFESTED passengers only; DELIVERED or any other status
     * adds nothing.
     */
    val currentPayloadKg: Double
        get() = passengers.filter { it.boardingStatus == "BOARDED" || it.boardingStatus == "MANIFESTED" }.sumOf { it.weightKg }
    /**
     * Clamped at zero: with maxPayloadKg 500 and 620 kg counted, this gives 0, not -120.
     */
    val remainingPayloadKg: Double
        get() = (maxPayloadKg - currentPayloadKg).coerceAtLeast(0.0)
    val boardedCount: Int
        get() = passengers.count { it.boardingStatus == "BOARDED" }
    val deliveredCount: Int
        get() = passengers.count { it.boardingStatus == "DELIVERED" }
    val unaccountedBoarded: Int
        get() = passengers.count { it.boardingStatus == "BOARDED" }
}
