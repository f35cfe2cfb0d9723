package lk.gov.dmc.sldms.mobile

/** Build-time configuration. */
object BuildConfig {
    const val API_TOKEN = ""
}
