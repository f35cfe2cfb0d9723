package lk.gov.dmc.sldms.mobile.ui

import java.util.Locale

import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem

/**
 * Builds navigation URIs for shelters and formats shelter labels such as
 * occupancy, WASH, elevation, route and telemetry badges.
 */
object SheltersNavigationHelper {

    /** Google turn-by-turn navigation URI in driving mode. */
    fun buildTurnByTurnNavigationUriString(lat: Double, lon: Double): String {
        return "google.navigation:q=$lat,$lon&mode=d"
    }

    /** Directions URL; the encoded label is added when it is not blank. */
    fun buildDirectionsUrl(lat: Double, lon: Double, label: String): String {
        val encodedLabel = try {
            // URLEncoder uses form encoding, where a space becomes '+'. Swapping it for %20 keeps
            // the space a space when the URL query is parsed.
            java.net.URLEncoder.encode(label, "UTF-8").replace("+", "%20")
        } catch (e: Throwable) {
            ""
        }
        // A blank label encodes to a blank string, and so does a failed encoding. In both cases
        // the extra parameter is left out.
        return if (encodedLabel.isNotBlank()) {
            "https://www.google.com/maps/dir/?api=1&destination=$lat,$lon&destination_place_id=$encodedLabel&travelmode=driving"
        } else {
            "https://www.google.com/maps/dir/?api=1&destination=$lat,$lon&travelmode=driving"
        }
    }

    /** geo: URI with the label attached to the query; falls back to the raw label if encoding fails. */
    fun buildGeoUriString(lat: Double, lon: Double, label: String): String {
        val encodedLabel = try {
            java.net.URLEncoder.encode(label, "UTF-8").replace("+", "%20")
        } catch (e: Throwable) {
            // Unlike the directions URL, a failed encoding here keeps the label, unencoded,
            // instead of dropping it.
            label
        }
        // The coordinates are repeated inside q so that the label in parentheses is pinned to this
        // point.
        return "geo:$lat,$lon?q=$lat,$lon($encodedLabel)"
    }

    /** OpenStreetMap web URL with a marker at the given point. */
    fun buildOsmWebUrl(lat: Double, lon: Double): String {
        return "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=16/$lat/$lon"
    }

    /**
     * Formats occupancy statistics, or null when the capacity is unknown.
     * E.g. Occupancy: 156/400 (39%)
     */
    fun computeOccupancyBadge(capacity: Int?, currentOccupancy: Int?): String? {
        // Returns null for zero or negative capacity as well, which also keeps the division below
        // from dividing by zero.
        if (capacity == null || capacity <= 0) return null
        val occ = currentOccupancy
        return if (occ != null) {
            // Integer division truncates: 156*100/400 = 39. Over-occupancy such as 450/400 gives
            // 112, which is clamped to 100. The raw counts are still shown.
            val pct = (occ * 100 / capacity).coerceIn(0, 100)
            "Occupancy: $occ/$capacity ($pct%)"
        } else {
            "Capacity: $capacity persons"
        }
    }

    /** Maps WASH and supply readings (water, toilets, PHI, medical, rations, road access, burn rate, facilities) into badges. */
    fun computeWashBadges(
        potableWaterLiters: Int?,
        sphereToiletRatio: String?,
        facilities: List<String> = emptyList(),
        phiSanitationStatus: String? = null,
        waterBurnRateLpd: Double? = null,
        rationsDaysRemaining: Double? = null,
        medicalSupplyStatus: String? = null,
        roadAccessClass: String? = null
    ): List<String> {
        val badges = mutableListOf<String>()
        // Zero or negative litres are treated as unknown and produce no badge.
        if (potableWaterLiters != null && potableWaterLiters > 0) {
            badges.add("💧 Water: ${potableWaterLiters}L")
        }
        if (!sphereToiletRatio.isNullOrBlank()) {
            badges.add("🚻 $sphereToiletRatio")
        }
        if (!phiSanitationStatus.isNullOrBlank()) {
            // Locale.US keeps the uppercasing independent of the device locale.
            val label = phiSanitationStatus.trim().uppercase(Locale.US)
            badges.add("🧪 PHI: $label")
        }
        if (!medicalSupplyStatus.isNullOrBlank()) {
            val label = medicalSupplyStatus.trim().uppercase(Locale.US)
            badges.add("🏥 Med: $label")
        }
        // Zero days is still shown, unlike water. For example, 2.35 is shown as "2.4d" after
        // rounding to one decimal.
        if (rationsDaysRemaining != null && rationsDaysRemaining >= 0) {
            badges.add(String.format(Locale.US, "🍚 Rations: %.1fd", rationsDaysRemaining))
        }
        if (!roadAccessClass.isNullOrBlank()) {
            // Case is kept; only underscores change, e.g. "4WD_ONLY" becomes "4WD ONLY".
            val label = roadAccessClass.trim().replace('_', ' ')
            badges.add("🚛 $label")
        }
        if (waterBurnRateLpd != null && waterBurnRateLpd > 0.0) {
            // %.0f rounds to whole litres, e.g. 1234.6 is shown as "1235 L/d".
            badges.add(String.format(Locale.US, "🚿 Burn: %.0f L/d", waterBurnRateLpd))
        }
        // Case-insensitive substring match. A facility that matches several keywords is added
        // once, but duplicate entries in the list give duplicate badges.
        facilities.forEach { fac ->
            if (fac.contains("Sanitation", ignoreCase = true) ||
                fac.contains("Water", ignoreCase = true) ||
                fac.contains("Medical", ignoreCase = true) ||
                fac.contains("Toilets", ignoreCase = true) ||
                fac.contains("WASH", ignoreCase = true)
            ) {
                badges.add("✓ $fac")
            }
        }
        return badges
    }

    /** Formats elevation metrics with high ground and HAND drainage context. */
    fun computeElevationSummary(shelter: CertifiedShelterItem): String? {
        // elevationMsl is preferred; elevationM is used only when it is null.
        val elev = shelter.elevationMsl ?: shelter.elevationM
        val hand = shelter.handM
        val parts = mutableListOf<String>()
        if (elev != null) {
            // higherGround only changes the wording. Without an elevation the flag is ignored.
            val groundTag = if (shelter.higherGround) {
                String.format(Locale.US, "⛰️ Higher Ground (%.1fm MSL)", elev)
            } else {
                String.format(Locale.US, "⛰️ Elev %.1fm MSL", elev)
            }
            parts.add(groundTag)
        }
        if (hand != null) {
            parts.add(String.format(Locale.US, "🌊 HAND +%.1fm", hand))
        }
        // Null when neither elevation nor HAND is known.
        return if (parts.isEmpty()) null else parts.joinToString("  ·  ")
    }

    /** Certification badge with the shelter code and capitalised route status. */
    fun computeRouteBadgeText(shelter: CertifiedShelterItem): String {
        val codePart = shelter.shelterCode?.trim()?.takeIf { it.isNotEmpty() }
        // Only the first character is raised: "open" becomes "Open", and the rest is left
        // unchanged.
        val routePart = shelter.routeStatus?.trim()?.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercase() }
        return buildString {
            append("✓ DMC Certified")
            if (codePart != null) append(" $codePart")
            // The route slot is always present, showing a dash when the status is missing. A
            // missing code is simply omitted.
            append(" · Route: ${routePart ?: "—"}")
        }
    }

    /** One-line PHI, SPHERE, water and HAND telemetry summary. */
    fun computeTelemetryLine(shelter: CertifiedShelterItem): String {
        val phi = shelter.phiSanitationStatus?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
        val sphere = shelter.sphereToiletRatio?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
        // Zero litres shows a dash, matching the WASH badge rule.
        val water = shelter.potableWaterLiters?.takeIf { it > 0 }?.let { "${it}L" } ?: "—"
        val hand = shelter.handM?.let { String.format(Locale.US, "+%.1fm", it) } ?: "—"
        return "PHI: $phi  ·  SPHERE: $sphere  ·  Water: $water  ·  HAND: $hand"
    }

    /** Title and body shown when no shelters are listed. */
    fun computeEmptyStateMessage(): Pair<String, String> {
        return Pair(
            "No Nearby Shelters Found",
            "No certified relief shelters currently registered within immediate evacuation radius. Contact DMC hotline 117 if you require assistance."
        )
    }
}
