/*
 * Click handler that builds a DefaultComposerFallback from the activity and launches a composer
 * for the fixed destination, passing the fallback frame along.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity

import lk.gov.dmc.sldms.mobile.DefaultComposerFallback

internal class ComposerLaunchAction(
    private val act: Activity,
    private val targetDest: String,
    private val fallbackFrame: String
) : () -> Unit {
    override fun invoke() {
        val destination = targetDest
        DefaultComposerFallback(act).launchComposer(destination, fallbackFrame)
    }
}
