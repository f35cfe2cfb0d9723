package lk.gov.dmc.sldms.mobile

data class CodebookPlaceKind(
    val index: Int,
    val key: String,
    val bits: Int?,
    val titleEn: String
)
