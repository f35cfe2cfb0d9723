package lk.gov.dmc.sldms.mobile

/** One relay (gateway) number of the signed list. */
data class RelayNumberEntry(
    val number: String,
    val region: String = "LK",
    val priority: Int = 1,
)
