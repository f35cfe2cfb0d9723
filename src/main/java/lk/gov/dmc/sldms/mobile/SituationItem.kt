/*
 * Holds one situation entry's code, its category code and its title in three languages.
 */
package lk.gov.dmc.sldms.mobile

data class SituationItem(
    val code: String,
    val categoryCode: String,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String,
)
