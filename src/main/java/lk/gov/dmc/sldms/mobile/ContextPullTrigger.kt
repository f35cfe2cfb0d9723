/*
 * Turns a SIM-slot callback into a plain pull action, ignoring the slot value even when it is
 * null.
 */
package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.core.SimSlotInfo

internal class ContextPullTrigger(private val dispatchPull: () -> Unit) : (SimSlotInfo?) -> Unit {
        override fun invoke(sim: SimSlotInfo?) {
            dispatchPull()
        }
    }
