package lk.gov.dmc.sldms.mobile

/**
 * Interface for submitting an encoded frame to the DMS at the given URL.
 */
interface PigeonOnlineTransport {
    /** Returns (success, errorMessage). */
    fun submitFrame(encodedFrame: String, dmsUrl: String): Pair<Boolean, String?>
}
