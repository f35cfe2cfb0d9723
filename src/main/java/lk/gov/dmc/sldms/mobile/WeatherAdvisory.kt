/*
 * Immutable advisory record that stores the title and the affected areas each as En, Si and Ta
 * strings, and keeps severity and issuedAt as plain strings.
 */
package lk.gov.dmc.sldms.mobile

data class WeatherAdvisory(
    val id: String,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String,
    val severity: String,
    val affectedAreasEn: String,
    val affectedAreasSi: String,
    val affectedAreasTa: String,
    val issuedAt: String,
)
