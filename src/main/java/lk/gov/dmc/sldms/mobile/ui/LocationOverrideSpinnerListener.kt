/*
 * District spinner listener for the manual location override. On each selection it rebuilds the DS
 * list and spinner for that district through ReportWizard.populateDs, with GN auto-selection
 * turned on. The Ref holders are shared by reference with the code that created them, so whatever
 * populateDs writes into the picked coordinates, lists and GN name or pcode is visible there as
 * well.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

import lk.gov.dmc.sldms.mobile.data.GeoUnit
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

class LocationOverrideSpinnerListener(
    private val suppressCallbacks: Ref.BooleanRef,
    private val dList: List<GeoUnit>,
    private val dsList: Ref.ObjectRef<List<GeoUnit>>,
    private val spDs: Spinner,
    private val act: Activity,
    private val pickedLat: Ref.DoubleRef,
    private val pickedLon: Ref.DoubleRef,
    private val pinMap: PrecisionPinMapView,
    private val tvPinCoords: TextView,
    private val gnList: Ref.ObjectRef<List<GeoUnit>>,
    private val spGn: Spinner,
    private val pickedGnName: Ref.ObjectRef<String?>,
    private val pickedGnPcode: Ref.ObjectRef<String?>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // While the shared flag is set, selections are ignored, so code that sets spinner
        // positions itself does not trigger a rebuild.
        if (suppressCallbacks.element) return
        // A position with no district in dList is ignored.
        val d = dList.getOrNull(pos) ?: return
        // Re-populate the DS list for the newly selected district
        ReportWizard.populateDs(
            dsList, suppressCallbacks, spDs, act,
            pickedLat, pickedLon, pinMap, tvPinCoords,
            gnList, spGn, pickedGnName, pickedGnPcode,
            d, autoSelectGn = true
        )
    }
    override fun onNothingSelected(p: AdapterView<*>?) = Unit
}
