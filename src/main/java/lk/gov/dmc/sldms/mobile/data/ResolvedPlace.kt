/*
 * Holds a resolved place with its coordinates, and joins the district, dsDivision and gnDivision
 * names into one dot-separated display label.
 */
package lk.gov.dmc.sldms.mobile.data

data class ResolvedPlace(
    val district: String,
    val dsDivision: String,
    val gnDivision: String,
    val gnPcode: String,
    val latitude: Double,
    val longitude: Double
) {
    val displayName: String get() = "$district · $dsDivision · $gnDivision"
}
