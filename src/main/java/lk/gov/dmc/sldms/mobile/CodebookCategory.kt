/*
 * Immutable value record for one codebook category, with titles in three languages.
 */
package lk.gov.dmc.sldms.mobile

data class CodebookCategory(
    val index: Int,
    val code: String,
    val cap: String,
    val who: String,
    val icon: String,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String
)
