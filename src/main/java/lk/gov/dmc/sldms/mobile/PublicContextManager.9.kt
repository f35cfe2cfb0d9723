package lk.gov.dmc.sldms.mobile

object PublicContextManager {

    @Volatile private var currentContext: PublicContextResponse? = null

    @Volatile private var isOffline: Boolean = false

    @Volatile private var offlineRelativeTime: String? = null
    @Volatile private var lastFetchedLat: Double? = null
    @Volatile private var lastFetchedLon: Double? = null

    fun applyEmnetSmsContextAck(rawSms: String, pinnedRepo: lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository? = null, appContext: android.content.Context? = null): PublicContextResponse? {
        val clean = rawSms.trim().removeSuffix("OK").removeSuffix("ok").trim()

        // Try decoding as an EMNet P9 frame carrying a context sync response
        if (clean.startsWith("SD")) {
            val p9 = try {
                EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(clean))
            } catch (e: Throwable) {
                // Not a decodable frame; fall back to the pipe-delimited format
                null
            }
            if (p9 != null && p9.msgType == 10) { // context sync message type
                return applyDecodedCtxSync(p9, pinnedRepo, appContext)
            }
        }

        if (!clean.startsWith("SLDMS1|ACK|CTX|", ignoreCase = true)) return null

        val parts = clean.split("|")
        if (parts.size < 10) return null

        val reqId = parts.getOrNull(3)?.trim() ?: ""
        val gnPcode = parts.getOrNull(4)?.trim()?.ifBlank { "LK1103005" } ?: "LK1103005"
        val gnName = parts.getOrNull(5)?.trim()?.ifBlank { "Resolved Division" } ?: "Resolved Division"
        val statusPart = parts.getOrNull(6)?.trim() ?: "" // e.g., "RISK:FLOOD MONITORING" or "CLEAR:ALL CLEAR"
        val wxPart = parts.getOrNull(7)?.trim() ?: ""      // e.g., "WX:28C,12mm,15kph"
        val gaugePart = parts.getOrNull(8)?.trim() ?: ""   // e.g., "G:Kelani River=2.4m"
        val shelterPart = parts.getOrNull(9)?.trim() ?: "" // e.g., "SH:None" or "SH:Wekada Bazaar Center Hall"
        val pinSummary = parts.getOrNull(10)?.trim() ?: "" // e.g., "PINS:LK1103006=ALERT:29C,90mm;LK1103007=CLEAR:30C,10mm"

        // Current time as ISO-8601 UTC
        val sdf2 = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        sdf2.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val nowIso = sdf2.format(java.util.Date())

        val existingCtx = currentContext

        // Parse Alert statuses
        val isAtRisk = statusPart.startsWith("RISK:", true) || statusPart.startsWith("ALERT:", true)
        val alertTitle = statusPart.substringAfter(":", "").trim()

        val alertItems = if (isAtRisk && alertTitle.isNotBlank()) {
            listOf(
                ContextAlertItem(
                    id = "EMNET-ALERT-$reqId",
                    hazardType = "FLOOD",
                    severity = if (statusPart.startsWith("RISK:", true)) "CRITICAL" else "WARNING",
                    title = alertTitle,
                    validFrom = nowIso,
                    sourceLabel = "EMNet SMS Relay"
                )
            )
        } else {
            emptyList()
        }

        // Parse Weather
        val wxTokens = wxPart.removePrefix("WX:").split(",")
        val temp = wxTokens.getOrNull(0)?.removeSuffix("C")?.toDoubleOrNull() ?: 28.0
        val rain = wxTokens.getOrNull(1)?.removeSuffix("mm")?.toDoubleOrNull() ?: 0.0
        val wind = wxTokens.getOrNull(2)?.removeSuffix("kph")?.toDoubleOrNull() ?: 10.0

        // Parse Gauge
        val gaugeItems = if (gaugePart.startsWith("G:") && !gaugePart.equals("G:NONE", true)) {
            val gBody = gaugePart.removePrefix("G:")
            val gStation = gBody.substringBefore("=", "River Gauge").trim()
            val gLevel = gBody.substringAfter("=", "0.0m").removeSuffix("m").toDoubleOrNull() ?: 0.0
            listOf(
                ContextGaugeItem(
                    gaugeId = "EMNET-G-$reqId",
                    stationName = gStation,
                    rawStationName = gStation,
                    currentLevelM = gLevel,
                    alertThresholdM = gLevel + 0.8,
                    minorFloodThresholdM = gLevel + 1.5,
                    majorFloodThresholdM = gLevel + 2.5,
                    lastReading = nowIso,
                    sparkline = listOf(GaugeSeriesPoint(ts = nowIso, level = gLevel))
                )
            )
        } else {
            existingCtx?.gauges?.items ?: emptyList()
        }

        // Parse Shelter
        val shelterItems = if (shelterPart.startsWith("SH:") && !shelterPart.equals("SH:NONE", true)) {
            val shName = shelterPart.removePrefix("SH:").trim()
            val existingListCopy = existingCtx?.shelters?.items ?: emptyList()
            // If the shelter already exists, keep the existing list
            val alreadyExists = existingListCopy.any { it.name.contains(shName, ignoreCase = true) }
            if (!alreadyExists) {
                listOf(
                    ContextShelterItem(
                        shelterId = "EMNET-SH-$reqId",
                        name = shName,
                        lat = lastFetchedLat ?: 6.9271, // fallback to Colombo coordinates
                        lon = lastFetchedLon ?: 79.8612,
                        distanceKm = 0.8,
                        registrationStatus = "DMC_CERTIFIED",
                        occupancyProxyStatus = "OPEN"
                    )
                ) + existingListCopy
            } else {
                existingListCopy
            }
        } else {
            existingCtx?.shelters?.items ?: emptyList()
        }

        // Build updated consolidated PublicContextResponse
        val newQuery = ContextQuery(
            lat = lastFetchedLat,
            lon = lastFetchedLon,
            gnPcode = gnPcode
        )

        val newPlace = ContextPlace(
            district = existingCtx?.place?.district ?: AdminUnit(pcode = gnPcode.take(4), name = "Sri Lanka", level = "district"),
            ds = existingCtx?.place?.ds ?: AdminUnit(pcode = gnPcode.take(6), name = gnName, level = "ds"),
            gnDivision = AdminUnit(pcode = gnPcode, name = gnName, level = "gn"),
            canonicalSource = "emnet_sms",
            generatedAt = nowIso
        )

        val newAlerts = ContextAlerts(
            items = alertItems,
            canonicalSource = "emnet_sms",
            generatedAt = nowIso
        )

        val newExposure = ContextFloodExposure(
            isRiskZone = statusPart.startsWith("RISK:", true), exposureScore = if (statusPart.startsWith("RISK:", true)) 45 else null, canonicalSource = "emnet_sms", generatedAt = nowIso
        )

        val newWeather = ContextWeather(
            gnPcode = gnPcode,
            elevationMeters = 0.0,
            current = WeatherCurrent(temp, rain, wind),
            hourly = existingCtx?.weather?.hourly ?: emptyList(),
            canonicalSource = "emnet_sms",
            generatedAt = nowIso
        )

        val newGauges = ContextGauges(
            items = gaugeItems,
            canonicalSource = "emnet_sms",
            generatedAt = nowIso
        )

        val newShelters = ContextShelters(
            items = shelterItems,
            canonicalSource = "emnet_sms",
            generatedAt = nowIso
        )

        val newFreshness = ContextFreshness(
            payloadTimestamp = nowIso,
            stale = false
        )

        val updatedResponse = PublicContextResponse(
            schemaVersion = "3.0.1",
            deliveryLabel = "emnet-sms-relay",
            query = newQuery,
            place = newPlace,
            alerts = newAlerts,
            floodExposure = newExposure,
            weather = newWeather,
            gauges = newGauges,
            shelters = newShelters,
            freshness = newFreshness
        )

        // Process Pinned Places Cache Updates if pinnedRepo is present!
        if (pinnedRepo != null) {
            if (pinSummary.startsWith("PINS:") && !pinSummary.equals("PINS:NONE", true)) {
                val pinEntries = pinSummary.removePrefix("PINS:").split(";")
                val pinnedPlaces = pinnedRepo.pinnedPlaces
                
                for (entry in pinEntries) {
                    val code = entry.substringBefore("=").trim()
                    val stateValues = entry.substringAfter("=", "")
                    if (code.isNotBlank() && stateValues.isNotBlank()) {
                        val pStatus = stateValues.substringBefore(":").trim()
                        val pParts = stateValues.substringAfter(":", "").split(",")
                        val pTemp = pParts.getOrNull(0)?.removeSuffix("C")?.toIntOrNull() ?: temp.toInt()
                        val pRain = pParts.getOrNull(1)?.removeSuffix("mm")?.toIntOrNull() ?: rain.toInt()
                        
                        // Find pinned places matching this code
                        val matchingPins = pinnedPlaces.filter { 
                            it.gnPcode.replace("-", "").equals(code.replace("-", ""), ignoreCase = true) 
                        }
                        
                        for (pin in matchingPins) {
                            val isPinAtRisk = pStatus.equals("ALERT", true)
                            val customAlerts = if (isPinAtRisk) {
                                listOf(
                                    lk.gov.dmc.sldms.mobile.data.ActiveAlert(
                                        external_id = "EMNET-PIN-$code",
                                        title = "Active Flood / Weather Alert via EMNet ($code)",
                                        description = "Active Flood / Weather Alert via EMNet ($code)",
                                        message = "Active Flood / Weather Alert via EMNet ($code)",
                                        severity = "WARNING",
                                        area_name = pin.gnDivision,
                                        issued_at = nowIso
                                    )
                                )
                            } else {
                                emptyList()
                            }
                            
                            val pDomain = lk.gov.dmc.sldms.mobile.data.PublicContext(
                                place = lk.gov.dmc.sldms.mobile.data.ResolvedPlace(
                                    district = pin.district,
                                    dsDivision = pin.dsDivision,
                                    gnDivision = pin.gnDivision,
                                    gnPcode = pin.gnPcode,
                                    latitude = pin.latitude ?: 0.0,
                                    longitude = pin.longitude ?: 0.0
                                ),
                                alerts = customAlerts,
                                floodZone = lk.gov.dmc.sldms.mobile.data.FloodExposure(
                                    inMapped = isPinAtRisk
                                ),
                                weather = lk.gov.dmc.sldms.mobile.data.WeatherSnapshot(
                                    temperatureC = pTemp,
                                    stormGlassSummary = if (pRain >= 10) "Heavy Rain (EMNet)" else "EMNet Update",
                                    land_temp_C = "EMNet Update",
                                    field_temp_C = "EMNet Update",
                                    windKph = wind.toInt(),
                                    rain24hMm = pRain,
                                    humidityPct = 78
                                ),
                                shelters = emptyList(),
                                evacuationRoutes = emptyList(),
                                freshness = lk.gov.dmc.sldms.mobile.data.FreshnessMetadata(
                                    fetchedAtUnix = System.currentTimeMillis() / 1000,
                                    offline = false,
                                    schemaVersion = "emnet-sms"
                                )
                            )
                            
                            pinnedRepo.updatePinnedPlaceContext(pin.id, pDomain, appContext)
                        }
                    }
                }
            }
        }

        currentContext = updatedResponse
        isOffline = true
        offlineRelativeTime = "Updated via EMNet SMS"
        notifyListeners()
        return updatedResponse
    }

}
