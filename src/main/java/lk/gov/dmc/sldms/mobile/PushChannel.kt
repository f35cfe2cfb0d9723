package lk.gov.dmc.sldms.mobile

/**
 * Platform delivery channel.
 */
enum class PushChannel { FCM, HMS, FOREGROUND_POLL, SMS }
