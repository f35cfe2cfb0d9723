/*
 * Sends an encoded frame by SMS; flushCarriedFrames treats a true return as delivered.
 */
package lk.gov.dmc.sldms.mobile

interface PigeonSmsTransport {
    fun sendFrameSms(destination: String, encodedFrame: String): Boolean
}
