package lk.gov.dmc.sldms.mobile

/**
 * Device family, which decides the default push channel.
 */
enum class DeviceType { GMS_ANDROID, HUAWEI_NOGMS, IOS, FEATURE_PHONE }
