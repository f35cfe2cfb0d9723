package lk.gov.dmc.sldms.mobile

data class CodebookSituation(
    val index: Int,
    val categoryCode: String,
    val code: String,
    val wireCode: Int,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String,
    val placeKind: String,
    val triage: Boolean
)
