package lk.gov.dmc.sldms.mobile

/**
 * Opens an SMS composer prefilled with the body, for when automatic sending is unavailable.
 */
interface ComposerFallback {
    fun launchComposer(destination: String, body: String): Boolean
}
