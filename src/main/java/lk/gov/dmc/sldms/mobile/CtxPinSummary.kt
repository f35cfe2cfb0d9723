package lk.gov.dmc.sldms.mobile

data class CtxPinSummary(
    val gnPcode: String = "",
    val atRisk: Boolean = false,
    val alertLevel: Int = 0,
    val tempC: Double = 0.0,
    val rainMm: Double = 0.0
)
