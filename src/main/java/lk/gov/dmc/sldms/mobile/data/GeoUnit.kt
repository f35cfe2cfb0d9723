package lk.gov.dmc.sldms.mobile.data

/**
 * Administrative unit metadata keyed by pcode.
 */
data class GeoUnit(
    val pcode: String,
    val nameEn: String,
    val nameSi: String? = null,
    val nameTa: String? = null,
    val level: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val parentPcode: String = ""
)
