package lk.gov.dmc.sldms.mobile

data class CodebookNeed(
    val index: Int,
    val p4Code: String,
    val unit: String,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String
)
