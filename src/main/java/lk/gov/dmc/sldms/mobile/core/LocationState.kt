/*
 * Models location acquisition for a session as a closed set of states, so a `when` over
 * LocationState covers all five cases without an else branch. Only ActiveFix carries a fix to
 * attach, and NoFixTimeout may keep the last reading seen. The object states override toString to
 * return display text.
 */
package lk.gov.dmc.sldms.mobile.core

/**
 * State of location acquisition for an active session:
 *   - Locating: acquiring a fix
 *   - ActiveFix: a fix that can be attached
 *   - Off: location is off
 *   - PermissionDenied: permission denied
 *   - NoFixTimeout: no accepted fix in time
 */
sealed class LocationState {

    /** Permission was denied. Shows "Location off". */
    object PermissionDenied : LocationState() {
        override fun toString() = "Location off"
    }

    /** GPS is off / not available. */
    object Off : LocationState() {
        override fun toString() = "Location Off"
    }

    /** Acquiring a fix. */
    object Locating : LocationState() {
        override fun toString() = "Locating..."
    }

    /** Accepted fix that can be persisted with the submission. */
    data class ActiveFix(val fix: LocationFix) : LocationState()

    /**
     * Retry window expired without an accepted fix.
     * [lastKnownFix] preserves the last reading observed, if any.
     */
    data class NoFixTimeout(val lastKnownFix: LocationFix? = null) : LocationState() {
        /**
         * Prints null for lastKnownFix when no reading was observed.
         */
        override fun toString() = "NoFixTimeout(lastKnownFix=${lastKnownFix})"
    }
}
