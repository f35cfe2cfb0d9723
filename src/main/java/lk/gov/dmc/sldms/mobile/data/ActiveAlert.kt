/*
 * Holds one alert's titles, severity, affected areas and issue time; hazardType defaults to empty.
 */
package lk.gov.dmc.sldms.mobile.data

data class ActiveAlert(
    val id: String,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String,
    val severity: String,
    val affectedAreas: String,
    val issuedAt: String,
    val hazardType: String = "",
)
