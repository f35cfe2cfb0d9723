/*
 * A four-value readiness state with no fields or behaviour beyond its constants.
 */
package lk.gov.dmc.sldms.mobile

enum class Readiness { READY, STANDBY, MAINTENANCE, OFFLINE }
