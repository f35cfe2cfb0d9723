/*
 * Holds process-wide feeds in a singleton: river gauges, pinned GN weather cards, advisories,
 * bulletins and a volatile simulation alert. updateFromBootstrap fills gauges, advisories and
 * bulletins by scanning a raw JSON string with regular expressions, and passes advisories and
 * bulletins through isSriLankaRelevantAlert before keeping them. addPinnedGn creates a placeholder
 * card, and updatePinnedGnFromContext later replaces it by GN pcode when a PublicContextResponse
 * arrives. The lists are plain mutable lists with no locking; only activeSimulationAlert is marked
 * volatile.
 */
package lk.gov.dmc.sldms.mobile

object AdvisoryFeedManager {

    // Currently active flood simulation alert, if any
    @Volatile
    var activeSimulationAlert: FloodSimulationAlert? = null

    // In-memory feeds, filled from the bootstrap payload and pinned GN updates
    val GAUGES = mutableListOf<RiverGauge>()

    /**
     * Newest cards sit first, because both add paths insert at index 0.
     */
    val PINNED_GNS = mutableListOf<PinnedGnWeatherCard>()

    /** Add a pinned GN card; returns the created card. Duplicate gn_pcode replaces. */
    fun addPinnedGn(label: String, district: String, dsDivision: String, gnName: String, gnPcode: String): PinnedGnWeatherCard {
        // Blank input falls back to "Family" before trimming, so a label of only spaces becomes
        // "Family" and "  Home " becomes "Home".
        val cleanLabel = label.ifBlank { "Family" }.trim()
        // The placeholder carries zero readings and a GREEN "Pending Sync" badge until
        // updatePinnedGnFromContext replaces it.
        val card = PinnedGnWeatherCard(
            id = "pin-${System.currentTimeMillis()}",
            label = cleanLabel,
            gnName = gnName,
            gnPcode = gnPcode,
            dsDivision = dsDivision,
            district = district,
            tempC = 0,
            conditionEn = "Observations Pending",
            windKmh = 0,
            rain24hMm = 0,
            humidityPct = 0,
            badgeText = "Pending Sync",
            badgeSeverity = "GREEN",
            detailLine = "Awaiting /api/v1/public/context?gn=$gnPcode"
        )
        // Removing first keeps at most one card per pcode, and a re-pinned GN moves to the front
        // with a new id and label.
        PINNED_GNS.removeAll { it.gnPcode == gnPcode }
        PINNED_GNS.add(0, card)
        return card
    }

    /**
     * Matches on either the card id or the pcode, and returns true if at least one card was
     * removed.
     */
    fun removePinnedGn(gnPcodeOrId: String): Boolean {
        return PINNED_GNS.removeAll { it.id == gnPcodeOrId || it.gnPcode == gnPcodeOrId }
    }

    fun updatePinnedGnFromContext(
        gnPcode: String,
        resp: lk.gov.dmc.sldms.mobile.PublicContextManager.PublicContextResponse
    ): PinnedGnWeatherCard {
        // The id and label of an existing card survive a sync, so a user-chosen label is not
        // overwritten by the GN name.
        val existing = PINNED_GNS.find { it.gnPcode == gnPcode }
        val cur = resp.weather?.current
        val alert = resp.alerts.items.firstOrNull()
        val flood = resp.floodExposure
        // Flood exposure outranks alerts, and only the first alert item is used.
        val alertLevel = when {
            flood?.atRisk == true -> "⚠️ Flood Warning"
            alert != null -> "⚠️ ${alert.title}"
            else -> "✓ All Clear"
        }
        // A first alert with severity "red" uppercases to RED, while "amber" or a null severity
        // gives AMBER.
        val alertClass = when {
            flood?.atRisk == true -> "RED"
            alert?.severity?.uppercase() == "RED" -> "RED"
            alert != null -> "AMBER"
            else -> "GREEN"
        }
        val updated = PinnedGnWeatherCard(
            id = existing?.id ?: "pin-$gnPcode",
            label = existing?.label ?: resp.place.gn.nameEn,
            gnName = resp.place.gn.nameEn,
            gnPcode = resp.place.gn.pcode,
            dsDivision = resp.place.ds.nameEn,
            district = resp.place.district.nameEn,
            tempC = cur?.temperatureC?.toInt() ?: 0,
            conditionEn = cur?.let {
                // The thresholds are strict: 6.0 mm gives Heavy Rain, 1.0 mm gives Rain Showers,
                // and exactly 0.2 mm or null precipitation gives Clear.
                when {
                    (it.precipitationMm ?: 0.0) > 5 -> "Heavy Rain"
                    (it.precipitationMm ?: 0.0) > 0.2 -> "Rain Showers"
                    else -> "Clear / Partly Cloudy"
                }
            } ?: "Observations Pending",
            windKmh = cur?.windKph?.toInt() ?: 0,
            rain24hMm = (cur?.precipitationMm ?: 0.0).toInt(),
            humidityPct = cur?.humidityPct?.toInt() ?: 0,
            badgeText = alertLevel,
            badgeSeverity = alertClass,
            detailLine = "Synced via ${resp.nodeId} (${resp.place.updatedAt})",
            nearestShelterKm = resp.shelters.items.firstOrNull()?.distanceKm ?: 0.0,
            hourly = resp.weather?.hourly?.take(12)?.map {
                // Only the first 12 hourly entries are used. A time such as "T06:30:00" gives the
                // label "06:30", and text without a "T" is cut to its first five characters.
                // Precipitation above 0.5 mm shows the rain icon.
                HourlyForecastItem(
                    hourLabel = it.t.substringAfter("T").take(5).ifBlank { it.t },
                    icon = if ((it.precipitationMm ?: 0.0) > 0.5) "🌧️" else "⛅",
                    tempC = it.temperatureC?.toInt() ?: 0
                )
            } ?: emptyList()
        )
        // Replacing at the found index keeps the card's position, while an unknown pcode is
        // inserted at the front.
        val idx = PINNED_GNS.indexOfFirst { it.gnPcode == gnPcode }
        if (idx >= 0) PINNED_GNS[idx] = updated else PINNED_GNS.add(0, updated)
        return updated
    }

    /**
     * Cleared and rebuilt by updateFromBootstrap only when the payload has a non-blank alerts or
     * advisories section.
     */
    val ADVISORIES = mutableListOf<WeatherAdvisory>()

    /**
     * Holds bulletins in the same WeatherAdvisory shape, with the body in the summary slots.
     */
    val BULLETINS = mutableListOf<WeatherAdvisory>()

    /**
     * Verifies whether a given alert, bulletin, or earthquake activity is strictly relevant 
     * to Sri Lanka or neighboring Indian Ocean basins (≤ 600 km epicenter distance).
     * Filters out broad-scale or distant foreign events (e.g. Fiji, Tonga, Kermadec, Vanuatu).
     */
    fun isSriLankaRelevantAlert(title: String, summary: String): Boolean {
        // Lowercasing makes both the distance phrase and the keywords match regardless of case.
        val combined = "$title $summary".lowercase()
        
        // An index above zero means some text can precede the phrase. For "quake 850 km from sri
        // lanka" the prefix ends in "850", which parses to 850.0 and is rejected. A distance of
        // 600 or less, or an unparseable one, falls through to the keyword check.
        val kmIndex = combined.indexOf("km from sri lanka")
        if (kmIndex > 0) {
            val prefix = combined.substring(0, kmIndex).trimEnd()
            val numberString = prefix.takeLastWhile { it.isDigit() || it == '.' }
            val distance = numberString.toDoubleOrNull()
            if (distance != null && distance > 600.0) {
                return false
            }
        }

        val distantKeywords = listOf(
            "fiji", "tonga", "kermadec", "vanuatu", "alaska", "chile", 
            "peru", "california", "kamchatka", "kuril", "mariana", 
            "mid-indian ridge", "carlsberg ridge"
        )
        
        // Plain substring matching is used, and any single keyword makes the alert irrelevant.
        return !distantKeywords.any { combined.contains(it) }
    }

    // Returns the active simulation alert, or an all-clear alert when none is set
    fun getActiveGpsSimulationAlert(
        userLat: Double = 0.0, 
        userLon: Double = 0.0
    ): FloodSimulationAlert {
        // With no stored alert, a fresh all-clear alert in three languages is built on each call.
        return activeSimulationAlert ?: FloodSimulationAlert(
            isImpacted = false,
            hazardKind = "ALL_CLEAR",
            etaMinutes = 0,
            etaFormatted = "",
            estimatedTimeLabel = "",
            userGroundMsl = 0.0,
            gauge = null,
            headlineEn = "No active disaster warnings for your area.",
            headlineSi = "ඔබගේ ප්‍රදේශයට දැනට හදිසි ආපදා අනතුරු ඇඟවීම් නොමැත.",
            headlineTa = "உங்கள் பகுதிக்கு தற்போது பேரிடர் எச்சரிக்கைகள் எதுவும் இல்லை.",
            sublineEn = "No active inundation models for current coordinates."
        )
    }

    /**
     * The boundary is inclusive, so a gauge exactly at its impact radius is kept.
     */
    fun getRelevantGaugesForGps(userLat: Double, userLon: Double): List<RiverGauge> {
        return GAUGES.filter { g ->
            val d = ShelterManager.computeDistanceKm(userLat, userLon, g.latitude, g.longitude)
            d <= g.impactRadiusKm
        }
    }

    // JSON Key-Value Regex extraction helpers
    private fun extractStr(json: String, key: String, def: String = ""): String {
        // The value may contain escaped characters. Only \" and \\ are unescaped afterwards, and
        // the first occurrence of the key anywhere in the text wins.
        val m = Regex("\"$key\"\\s*:\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"").find(json)
        return m?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\") ?: def
    }
    private fun extractDouble(json: String, key: String, def: Double): Double {
        // Only unquoted integers or decimals with an optional minus sign match, so a quoted number
        // returns the default.
        val m = Regex("\"$key\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)").find(json)
        return m?.groupValues?.get(1)?.toDoubleOrNull() ?: def
    }

    // Parse and update in-memory feeds from the bootstrap JSON payload
    fun updateFromBootstrap(rawJson: String) {
        // 1. Parse River Gauges
        val gaugesSection = Regex("\"(?:gauges|river_gauges)\"\\s*:\\s*\\[(.*?)\\]", RegexOption.DOT_MATCHES_ALL)
            .find(rawJson)?.groupValues?.get(1) ?: ""
        
        // The section regex is lazy and stops at the first "]", so a section ends at that bracket.
        if (gaugesSection.isNotBlank()) {
            // Only objects without inner braces match, so an object that contains a nested object
            // is not read as a whole.
            val objectMatches = Regex("\\{[^{}]*\\}").findAll(gaugesSection)
            objectMatches.forEach { m ->
                val gObj = m.value
                // The id falls back from id to gauge_id to station_id, and an entry with no id is
                // skipped.
                val gId = extractStr(gObj, "id", extractStr(gObj, "gauge_id", extractStr(gObj, "station_id", "")))
                if (gId.isNotBlank()) {
                    // NaN marks a missing level, so an entry with no numeric level is ignored
                    // instead of being stored as zero.
                    val level = extractDouble(gObj, "current_level_m", extractDouble(gObj, "water_level_m", Double.NaN))
                    if (!level.isNaN()) {
                        // Ids match case-insensitively. GAUGES is never cleared, so gauges absent
                        // from a later payload remain.
                        val existingIdx = GAUGES.indexOfFirst { it.id.equals(gId, ignoreCase = true) }
                        if (existingIdx >= 0) {
                            val prev = GAUGES[existingIdx]
                            // An existing gauge updates only its level, trend and timestamp, and a
                            // missing trend or timestamp keeps the previous value.
                            GAUGES[existingIdx] = prev.copy(
                                currentLevelM = level,
                                trend = extractStr(gObj, "trend", prev.trend),
                                lastUpdated = extractStr(gObj, "last_updated", prev.lastUpdated)
                            )
                        } else {
                            // The single station name is copied into all three language names.
                            // Without explicit values, an alert level of 4.2 gives a minor flood
                            // level of 5.2, and the major flood level defaults to 7.0.
                            val rName = extractStr(gObj, "river", extractStr(gObj, "river_name", "Unknown River"))
                            val sName = extractStr(gObj, "name", extractStr(gObj, "station_name", gId))
                            GAUGES.add(RiverGauge(
                                id = gId,
                                nameTa = sName,
                                nameEn = sName,
                                nameSi = sName,
                                river = rName,
                                currentLevelM = level,
                                alertLevelM = extractDouble(gObj, "alert_level_m", 5.0),
                                minorFloodM = extractDouble(gObj, "minor_flood_level_m", extractDouble(gObj, "alert_level_m", 5.0) + 1.0),
                                majorFloodM = extractDouble(gObj, "major_flood_level_m", 7.0),
                                trend = extractStr(gObj, "trend", "STABLE"),
                                lastUpdated = extractStr(gObj, "last_updated", "Just now")
                            ))
                        }
                    }
                }
            }
        }

        // 2. Parse Advisories / Alerts
        val alertsSection = Regex("\"(?:alerts|advisories)\"\\s*:\\s*\\[(.*?)\\]", RegexOption.DOT_MATCHES_ALL)
            .find(rawJson)?.groupValues?.get(1) ?: ""

        // Clearing happens only for a non-blank section, so an empty array leaves the previous
        // advisories in place.
        if (alertsSection.isNotBlank()) {
            ADVISORIES.clear()
            var idx = 0
            val objectMatches = Regex("\\{[^{}]*\\}").findAll(alertsSection)
            objectMatches.forEach { m ->
                val aObj = m.value
                val titleEn = extractStr(aObj, "title_en", extractStr(aObj, "title", ""))
                if (titleEn.isNotBlank()) {
                    // The summary falls back through affected_areas_en, summary and area to "Sri
                    // Lanka".
                    val summary = extractStr(aObj, "affected_areas_en", extractStr(aObj, "summary", extractStr(aObj, "area", "Sri Lanka")))
                    val distanceKm = extractDouble(aObj, "distance_km_sri_lanka", 0.0)
                    // A missing distance defaults to 0.0, so only the text check can then reject
                    // the advisory.
                    if (distanceKm > 600.0 || !isSriLankaRelevantAlert(titleEn, summary)) {
                        return@forEach
                    }
                    // idx counts only kept advisories, so fallback ids run adv-0, adv-1 with no
                    // gaps for skipped entries.
                    val id = extractStr(aObj, "id", "adv-$idx")
                    val titleSi = extractStr(aObj, "title_si", titleEn)
                    val titleTa = extractStr(aObj, "title_ta", titleEn)
                    // Severity is uppercased and defaults to AMBER.
                    val severity = extractStr(aObj, "severity", "AMBER").uppercase()
                    val areasSi = extractStr(aObj, "affected_areas_si", summary)
                    val areasTa = extractStr(aObj, "affected_areas_ta", summary)
                    val issuedAt = extractStr(aObj, "issued_at", "Live via Hx")
                    ADVISORIES.add(WeatherAdvisory(id, titleEn, titleSi, titleTa, severity, summary, areasSi, areasTa, issuedAt))
                    idx++
                }
            }
        }
        
        // 3. Optional dynamic Bulletins feed
        val bulletinsSection = Regex("\"bulletins\"\\s*:\\s*\\[(.*?)\\]", RegexOption.DOT_MATCHES_ALL)
            .find(rawJson)?.groupValues?.get(1) ?: ""
        // Bulletins are replaced the same way as advisories but have no numeric distance check,
        // and their severity defaults to INFO.
        if (bulletinsSection.isNotBlank()) {
            BULLETINS.clear()
            var idx = 0
            val bMatches = Regex("\\{[^{}]*\\}").findAll(bulletinsSection)
            bMatches.forEach { m ->
                val bObj = m.value
                val titleEn = extractStr(bObj, "title_en", extractStr(bObj, "title", ""))
                if (titleEn.isNotBlank()) {
                    // The body falls back through body_en, body and summary to an empty string.
                    val body = extractStr(bObj, "body_en", extractStr(bObj, "body", extractStr(bObj, "summary", "")))
                    if (!isSriLankaRelevantAlert(titleEn, body)) {
                        return@forEach
                    }
                    val id = extractStr(bObj, "id", "bul-$idx")
                    val titleSi = extractStr(bObj, "title_si", titleEn)
                    val titleTa = extractStr(bObj, "title_ta", titleEn)
                    val severity = extractStr(bObj, "severity", "INFO").uppercase()
                    val bodySi = extractStr(bObj, "body_si", body)
                    val bodyTa = extractStr(bObj, "body_ta", body)
                    val issuedAt = extractStr(bObj, "issued_at", "Live via Hx")
                    // The bodies go into the positional slots that hold areas for advisories.
                    BULLETINS.add(WeatherAdvisory(id, titleEn, titleSi, titleTa, severity, body, bodySi, bodyTa, issuedAt))
                    idx++
                }
            }
        }
    }
}
