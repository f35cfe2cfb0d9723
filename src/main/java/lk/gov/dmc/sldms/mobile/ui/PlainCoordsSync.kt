package lk.gov.dmc.sldms.mobile.ui

import kotlin.jvm.internal.Ref

    /** Syncs the admin selection from (lat, lon) without the exact reverse lookup. */
class PlainCoordsSync(private val syncAdminFromCoordsFn: Ref.ObjectRef<((Double, Double, Boolean) -> Unit)?>) : (Double, Double) -> Unit {
    /**
     * Does nothing until the shared function reference has been set.
     */
    override fun invoke(lat: Double, lon: Double) {
        syncAdminFromCoordsFn.element?.invoke(lat, lon, false)
    }
}
