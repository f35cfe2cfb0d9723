/*
 * Callable that collects the label, area selection and pin coordinates from the screen and submits
 * them. On failure it shows an error; on success it clears the saved draft.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

internal class PinSaveAction(
    private val etLabel: EditText,
    private val screen: PinLocationScreen,
    private val mapView: PrecisionPinMapView,
    private val tvError: TextView
) : () -> Unit {
    override fun invoke() {
        // A missing or blank label becomes the GN name plus " Watch", e.g. GN "Ward 5" gives "Ward
        // 5 Watch".
        val labelTxt = etLabel.text?.toString()?.trim().orEmpty().ifBlank {
            "${screen.selectedGnName} Watch"
        }
        val safeGnName = screen.selectedGnName.ifBlank { screen.selectedDs }
        // Without a GN pcode, fall back to the draft's DS pcode, then to a default one
        val safeGnPcode = screen.selectedGnPcode.ifBlank {
            PinLocationScreen.draftDsPcode.ifBlank { "LK-1104-01" }
        }
        // Coordinates stored on the screen win; the map's current pin is read only when they are
        // null.
        val ok = screen.submitPin(
            labelTxt,
            safeGnPcode,
            safeGnName,
            screen.selectedDs,
            screen.selectedDistrict,
            screen.pinnedLatitude ?: mapView.getPinnedLat(),
            screen.pinnedLongitude ?: mapView.getPinnedLon()
        )
        // A false result keeps the draft so the user can fix the selection.
        if (!ok) {
            tvError.text = "Please select a District, Divisional Secretariat, and GN Division."
            tvError.visibility = View.VISIBLE
        } else {
            PinLocationScreen.clearDraft()
        }
    }
}
