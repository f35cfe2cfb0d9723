/*
 * Lists the roles a mission member can hold.
 */
package lk.gov.dmc.sldms.mobile

enum class MissionMemberRole {
    LEADER,
    MEDIC,
    PILOT,
    RADIO_OFFICER,
    BOAT_HANDLER,
    RESCUE_SWIMMER,
    DRIVER,
    LOADMASTER,
    LOGISTICS
}
