/*
 * Forwards retry progress to the report wizard if one is held. If none is held, the update is
 * dropped.
 */
package lk.gov.dmc.sldms.mobile

internal class WizardRetryProgressUpdater(private val activity: MainActivity) : (Int, Long, Long) -> Unit {
                override fun invoke(attempt: Int, elapsedMs: Long, windowMs: Long) {
                    activity.reportWizardInstance?.updateRetryProgress(attempt, elapsedMs, windowMs)
                }
            }
