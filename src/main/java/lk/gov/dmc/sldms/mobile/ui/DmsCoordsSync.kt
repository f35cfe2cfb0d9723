/*
 * Forwards coordinates to the shared sync function with the exact lookup on, and does nothing
 * while the reference is unset.
 */
package lk.gov.dmc.sldms.mobile.ui

import kotlin.jvm.internal.Ref

    class DmsCoordsSync(private val syncAdminFromCoordsFn: Ref.ObjectRef<((Double, Double, Boolean) -> Unit)?>) : (Double, Double) -> Unit {
    override fun invoke(lat: Double, lon: Double) {
        syncAdminFromCoordsFn.element?.invoke(lat, lon, true)
    }
}
