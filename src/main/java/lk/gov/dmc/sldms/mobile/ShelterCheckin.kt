/*
 * Records one family's check-in at a shelter, linked to it through shelterId.
 */
package lk.gov.dmc.sldms.mobile

/**
 * checkedInAtUnix defaults to whole seconds at construction time, and status starts as CHECKED_IN.
 */
data class ShelterCheckin(
    val id: String,
    val shelterId: String,
    val clientOpId: String,
    val familyHeadName: String,
    val familyHeadNic: String,
    val phoneNumber: String,
    val membersCount: Int,
    var status: String = "CHECKED_IN",
    val checkedInAtUnix: Long = System.currentTimeMillis() / 1000L,
    val specialNeeds: String = ""
)
