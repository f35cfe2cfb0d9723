package lk.gov.dmc.sldms.mobile

import android.content.Context
import android.util.TypedValue

class PublicContextManager(private val context: Context) {

    companion object {
        private const val TAG = "PublicContext"
        // API key taken from the build configuration.
        private const val API_TOKEN = BuildConfig.API_TOKEN
        /**
         * toInt() truncates, so 10 dp at density 2.75 gives 27 px, not 28.
         */
        fun dp(context: Context, dp: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
                context.resources.displayMetrics).toInt()

        /**
         * A null array yields an empty list. Entries that are not arrays, or that hold fewer than
         * two values, are skipped, and any values after the second are ignored.
         */
        fun parseJsonPairList(arr: org.json.JSONArray?): List<Pair<Double, Double>> {
            if (arr == null) return emptyList()
            val pts = mutableListOf<Pair<Double, Double>>()
            for (i in 0 until arr.length()) {
                val pt = arr.optJSONArray(i) ?: continue
                if (pt.length() >= 2) {
                    // A value that is not numeric becomes 0.0 rather than dropping the point.
                    pts.add(Pair(pt.optDouble(0, 0.0), pt.optDouble(1, 0.0)))
                }
            }
            return pts
        }

        /**
         * Haversine great-circle distance on a sphere of radius 6371 km. For example, points one
         * degree of latitude apart on the same meridian give 6371 × π/180 ≈ 111.2 km.
         */
        fun getDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val R = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2)
            // c is the central angle in radians, so multiplying by R gives kilometres.
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            return R * c
        }
    }

    data class ContextShelterItem(
        val shelterId: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        val distanceKm: Double,
        val verificationStatus: String,
        val structuralSafety: String?,
        val shelterCode: String? = null,
        val shelterType: String? = null,
        val capacity: Int? = null,
        val occupancy: Int? = null,
        val status: String? = null,
        val routeStatus: String? = null,
        val phone: String? = null,
        val gnPcode: String? = null,
        val elevationM: Double? = null,
        val elevationMsl: Double? = null,
        val handM: Double? = null,
        val higherGround: Boolean = false,
        val sphereToiletRatio: String? = null,
        val potableWaterLiters: Int? = null,
        val phiSanitationStatus: String? = null,
        val roadAccessClass: String? = null,
        val waterBurnRateLpd: Double? = null,
        val rationsDaysRemaining: Double? = null,
        val medicalSupplyStatus: String? = null,
        val toiletsTotal: Int? = null,
        val septicBackflowSafe: Boolean? = null,
        val facilities: List<String> = emptyList(),
        val routeDistanceKm: Double? = null,
        val routeDurationMin: Double? = null,
        val routeSafe: Boolean = false,
        val routeSource: String? = null,
        val routeGeometry: List<Pair<Double, Double>> = emptyList(),
    )

    data class ContextShelters(
        val items: List<ContextShelterItem>,
        val source: String,
        val updatedAt: String? = null,
        val delistedHazardCount: Int = 0,
        val activeHazardSummary: String? = null,
        val citizenElevationM: Double? = null,
    )

}
