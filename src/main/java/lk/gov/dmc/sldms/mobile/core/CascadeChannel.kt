/*
 * Lists the channels a transmission result can report as used: DATA, SMS_RELAY and PIGEON.
 */
package lk.gov.dmc.sldms.mobile.core

enum class CascadeChannel {
    DATA, SMS_RELAY, PIGEON
}
