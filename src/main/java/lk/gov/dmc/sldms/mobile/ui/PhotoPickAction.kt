/*
 * Click handler for photo picking: at the limit it sets a notice and refreshes, otherwise it calls
 * the wizard's pick callback.
 */
package lk.gov.dmc.sldms.mobile.ui

internal class PhotoPickAction(
    private val canAddMore: Boolean,
    private val wizard: ReportWizard
) : () -> Unit {
    override fun invoke() {
        if (!canAddMore) {
            wizard.photoNoticeText = "Photo limit reached (max 5 photos / 5.0 MB)."; wizard.refreshStepView()
            return
        }
        if (wizard.onRequestPhotoPick != null) {
            wizard.onRequestPhotoPick?.invoke()
        } else {
            // Without a callback, a 32 KiB filler array is attached instead.
            wizard.attachPhoto(ByteArray(32 * 1024) { 0x42.toByte() })
        }
    }
}
