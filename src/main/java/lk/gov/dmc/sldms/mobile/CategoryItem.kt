/*
 * Immutable value pairing a category code and icon with three localized title strings.
 */
package lk.gov.dmc.sldms.mobile

data class CategoryItem(
    val code: String,
    val icon: String,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String,
)
