/*
 * Callable that tells the pin map view to zoom out when invoked.
 */
package lk.gov.dmc.sldms.mobile.ui

import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

internal class PinZoomOutAction(
    private val mapView: PrecisionPinMapView
) : () -> Unit {
    override fun invoke() {
        mapView.zoomOut()
    }
}
