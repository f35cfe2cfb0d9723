package lk.gov.dmc.sldms.mobile.core

/** One active SIM slot; [subscriptionId] matches Android subscription / dual-SIM routing. */
data class SimSlotInfo(
    val subscriptionId: Int,
    val slotIndex: Int,
    val carrierName: String,
    val displayLabel: String
)
