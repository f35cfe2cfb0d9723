package lk.gov.dmc.sldms.mobile

/**
 * DEFAULT_DMS_URL is also the first entry of SEED_NODE_URLS, and APP_VERSION and VERSION_NAME hold
 * the same string.
 */
object MobileAppMain {
    const val APPLICATION_ID  = "lk.gov.dmc.sldms.mobile"
    const val APP_VERSION     = "3.1.2"
    const val VERSION_NAME    = "3.1.2"
    const val VERSION_CODE    = 313
    const val CODEBOOK_VERSION = 1

    // Default DMS node endpoint
    const val DEFAULT_DMS_URL = "https://h1.seed.example"

    // Default DMS node public key (hex)
    const val DEFAULT_DMS_PUBKEY_HEX = "14440b45000e42a1a8f1ec7ebd1cb0785fa8d7497b9d02cd6688fde15b0fa2f8"

    // Seed node URLs
    val SEED_NODE_URLS = listOf(
        "https://h1.seed.example",
        "https://e1.seed.example",
        "https://e2.seed.example",
    )

    // Emergency Dial Numbers (Sri Lanka)
    const val HOTLINE_POLICE    = "119"
    const val HOTLINE_FIRE      = "110"
    const val HOTLINE_AMBULANCE = "1990"
    const val HOTLINE_DMC       = "117"
    const val HOTLINE_ARMY      = "114"
}
