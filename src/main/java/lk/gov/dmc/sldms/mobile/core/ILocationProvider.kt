package lk.gov.dmc.sldms.mobile.core

/** Source of location fixes with listener registration. */
interface ILocationProvider {
    fun getCurrentState(): LocationState

    fun getLastKnownFix(): LocationFix?

    fun start()

    fun stop()

    /**
     * By default no new fix is requested; this returns getLastKnownFix(), which may be null.
     */
    fun refreshNow(): LocationFix? = getLastKnownFix()

    fun addLocationListener(listener: (LocationFix) -> Unit)

    fun removeLocationListener(listener: (LocationFix) -> Unit)
}
