/*
 * Forwards each retry progress tick to the activity's aid screen, and drops it when no screen is
 * held.
 */
package lk.gov.dmc.sldms.mobile

internal class AidRetryProgressUpdater(private val activity: MainActivity) : (Int, Long, Long) -> Unit {
        override fun invoke(attempt: Int, elapsed: Long, window: Long) {
            activity.aidScreenInstance?.updateRetryProgress(attempt, elapsed, window)
        }
    }
