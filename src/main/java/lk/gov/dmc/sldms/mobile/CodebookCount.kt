/*
 * Immutable value record pairing a numeric id and key with an English title.
 */
package lk.gov.dmc.sldms.mobile

data class CodebookCount(
    val id: Int,
    val key: String,
    val titleEn: String
)
