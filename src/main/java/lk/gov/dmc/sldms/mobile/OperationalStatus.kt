/*
 * Defines four fixed operational states; ordinal follows declaration order, starting at AVAILABLE.
 */
package lk.gov.dmc.sldms.mobile

enum class OperationalStatus {
    AVAILABLE,
    COMMITTED,
    MAINTENANCE,
    DECOMMISSIONED
}
