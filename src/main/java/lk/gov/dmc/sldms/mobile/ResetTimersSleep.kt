/*
 * Blocks the calling thread for the given number of milliseconds via Thread.sleep.
 */
package lk.gov.dmc.sldms.mobile

internal object ResetTimersSleep : (Long) -> Unit {
    override fun invoke(it: Long) = Thread.sleep(it)
}
