package lk.gov.dmc.sldms.mobile

data class CodebookModifierGroup(
    val name: String,
    val bits: Int,
    val values: List<CodebookModifierValue>
)
