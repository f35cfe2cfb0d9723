/*
 * Clock that returns the current wall time in milliseconds as a replaceable function value.
 */
package lk.gov.dmc.sldms.mobile

internal object ResetTimersClockMs : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
