package lk.gov.dmc.sldms.mobile

data class CodebookModifierValue(
    val index: Int,
    val titleEn: String
)
