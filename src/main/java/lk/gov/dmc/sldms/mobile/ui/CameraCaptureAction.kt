/*
 * Click handler for camera capture: it shows a notice when the photo limit is reached and
 * otherwise calls the wizard's camera callback.
 */
package lk.gov.dmc.sldms.mobile.ui

internal class CameraCaptureAction(
    private val canAddMore: Boolean,
    private val wizard: ReportWizard
) : () -> Unit {
    override fun invoke() {
        if (!canAddMore) {
            wizard.photoNoticeText = "Photo limit reached (max 5 photos / 5.0 MB)."; wizard.refreshStepView()
            return
        }
        if (wizard.onRequestCameraCapture != null) {
            wizard.onRequestCameraCapture?.invoke()
        } else {
            // With no callback set, a 48 KiB filler array is attached directly.
            wizard.attachPhoto(ByteArray(48 * 1024) { 0x51.toByte() })
        }
    }
}
