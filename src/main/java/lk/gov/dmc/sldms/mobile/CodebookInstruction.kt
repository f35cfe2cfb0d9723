/*
 * Immutable value record for one indexed codebook instruction, titled in three languages.
 */
package lk.gov.dmc.sldms.mobile

data class CodebookInstruction(
    val index: Int,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String
)
