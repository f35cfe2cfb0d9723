package lk.gov.dmc.sldms.mobile.core

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure-Kotlin GPS hardening helpers (JVM-testable — no android.location.Location in core).
 */
object LocationCoordinateUtils {

    /** Rounds to [decimals] places (HALF_UP); NaN and infinite values become 0.0. */
    fun roundToDecimals(value: Double, decimals: Int = 3): Double {
        if (value.isNaN() || value.isInfinite()) return 0.0
        // Going through toString keeps the shortest decimal form, so 2.0005 rounds up to 2.001.
        return BigDecimal(value.toString())
            .setScale(decimals, RoundingMode.HALF_UP)
            .toDouble()
    }

    /** Sri Lanka bounding box — rejects fixes outside the island. */
    fun isValidSriLankaBounds(lat: Double, lon: Double): Boolean =
        lat in 5.5..10.0 && lon in 79.5..82.0

    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        // Clamping a stops floating-point error from pushing sqrt or asin outside their domain,
        // which would give NaN.
        val c = 2 * kotlin.math.asin(sqrt(a.coerceIn(0.0, 1.0)))
        return r * c
    }

    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        haversineKm(lat1, lon1, lat2, lon2) * 1000.0

    /**
     * Ignore a new fix if it is not newer than [existing] unless it has moved >= 100m
     * AND the timestamp is not more than 5 units older than existing.
     */
    fun shouldAcceptFix(candidate: LocationFix, existing: LocationFix?): Boolean {
        if (existing == null) return true
        if (candidate.timestampUnix > existing.timestampUnix) return true
        val movedM = haversineMeters(
            candidate.latitude, candidate.longitude,
            existing.latitude, existing.longitude,
        )
        // A fix that is not newer passes only if it moved at least 100 m and is at most 5
        // timestamp units older. Equal timestamps take this path.
        return movedM >= 100.0 && candidate.timestampUnix >= existing.timestampUnix - 5L
    }
}
