package lk.gov.dmc.sldms.mobile.data

/**
 * Pinned-place record.
 */
data class PinnedPlaceItem(
    val id: String,
    val label: String,
    val gnPcode: String,
    val gnDivision: String,
    val dsDivision: String,
    val district: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val context: PublicContext? = null
)
