package lk.gov.dmc.sldms.mobile.core

/** Source of location fixes with listener registration. */
interface ILocationProvider {
    val currentState: LocationState

    val lastKnownFix: LocationFix?

    fun start()

    fun stop()

    /**
     * By default no new fix is requested; this returns lastKnownFix, which may be null.
     */
    fun refreshNow(): LocationFix? = lastKnownFix

    fun addLocationListener(listener: (LocationFix) -> Unit)

    fun removeLocationListener(listener: (LocationFix) -> Unit)
}
