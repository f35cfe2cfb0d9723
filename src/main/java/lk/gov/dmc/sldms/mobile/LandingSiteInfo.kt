/*
 * Describes one landing site. Unset fields default to an open, night-capable asphalt site with a
 * 4000 kg payload and no hazards.
 */
package lk.gov.dmc.sldms.mobile

data class LandingSiteInfo(
    val code: String,
    val name: String,
    val siteType: String,
    val status: String = "OPEN",
    val elevationM: Double = 0.0,
    val surfaceType: String = "ASPHALT",
    val maxPayloadKg: Double = 4000.0,
    val nightCapable: Boolean = true,
    val hazards: List<String> = emptyList()
)
