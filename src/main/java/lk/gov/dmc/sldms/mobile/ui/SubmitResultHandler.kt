package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity

import lk.gov.dmc.sldms.mobile.core.TransmissionResult

// Stores the transmission result and re-renders the screen on the UI thread.
internal class SubmitResultHandler(
    private val screen: AidScreen,
    private val act: Activity,
) : (TransmissionResult) -> Unit {
    override fun invoke(res: TransmissionResult) {
        screen.retryProgressText = null
        screen.lastTransmissionResult = res
        // Both fields are set before the render is posted, so renderContent sees the new result
        // with retry text cleared.
        act.runOnUiThread {
            screen.renderContent()
        }
    }
}
