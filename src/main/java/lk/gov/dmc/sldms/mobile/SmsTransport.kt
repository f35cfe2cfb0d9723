/*
 * Abstracts SMS sending into a permission check and a send that reports success as a Boolean.
 */
package lk.gov.dmc.sldms.mobile

interface SmsTransport {
    fun isPermissionGranted(): Boolean

    fun sendSms(destination: String, text: String, reportId: String): Boolean
}
