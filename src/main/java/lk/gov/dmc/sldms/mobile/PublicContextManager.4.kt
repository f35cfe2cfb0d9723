package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.GaugeDailyWindowItem

object PublicContextManager {

    fun parseContextJson(json: String): PublicContextResponse {
        // Any root other than a JSON object is rejected with IllegalArgumentException. The
        // sections place, alerts, gauges, shelters and freshness are required and throw the same
        // way when absent. The sections query, flood_exposure and weather are optional and stay
        // null.
        val root = JsonAst.JsonParser.parse(json).asObject()
            ?: throw IllegalArgumentException("Root must be a JSON object")

        // An absent contract_version is reported as "3.0.0", not as empty.
        val contractVersion = root.getString("contract_version") ?: "3.0.0"
        val nodeId = root.getString("node_id") ?: ""

        // Query
        var query: ContextQuery? = null
        val queryNode = root.getObject("query")
        if (queryNode != null) {
            val lat = queryNode.getDouble("lat")
            val lon = queryNode.getDouble("lon")
            val gn = queryNode.getString("gn")
            // Each of lat, lon and gn may be null independently. An empty query object still
            // yields a non-null ContextQuery.
            query = ContextQuery(lat, lon, gn)
        }

        // Place
        val placeNode = root.getObject("place") ?: throw IllegalArgumentException("Missing required 'place' in context JSON")
        val district = parseAdminUnit(placeNode.getObject("district") ?: throw IllegalArgumentException("Missing place.district"))
        val ds = parseAdminUnit(placeNode.getObject("ds") ?: throw IllegalArgumentException("Missing place.ds"))
        val gn = parseAdminUnit(placeNode.getObject("gn") ?: throw IllegalArgumentException("Missing place.gn"))
        val placeSource = placeNode.getString("source") ?: ""
        val placeUpdatedAt = placeNode.getString("updated_at") ?: ""
        val place = ContextPlace(district, ds, gn, placeSource, placeUpdatedAt)

        // Alerts (public broadcast only)
        val alertsNode = root.getObject("alerts") ?: throw IllegalArgumentException("Missing required 'alerts' in context JSON")
        val alertItems = mutableListOf<ContextAlertItem>()
        // A missing items array yields an empty list. Non-object entries are skipped.
        alertsNode.getArray("items")?.forEach { node ->
            val itemObj = node.asObject() ?: return@forEach
            val alertId = itemObj.getString("alert_id") ?: ""
            val hazardType = itemObj.getString("hazard_type") ?: ""
            val title = itemObj.getString("title") ?: ""
            val source = itemObj.getString("source") ?: ""
            // The public-broadcast filter sees the raw title. Sanitising happens only for items
            // that pass, and items that fail are dropped without trace.
            if (!isPublicBroadcastAlert(alertId, hazardType, title, source)) return@forEach
            alertItems.add(
                ContextAlertItem(
                    alert_id = alertId,
                    hazard_type = hazardType,
                    severity = itemObj.getString("severity") ?: "INFO",
                    title = sanitizeAlertTitle(title),
                    issued_at = itemObj.getString("issued_at") ?: "",
                    expires_at = itemObj.getString("expires_at"),
                    distance_km = itemObj.getDouble("distance_km"),
                    source = source
                )
            )
        }
        val alerts = ContextAlerts(
            items = alertItems,
            source = alertsNode.getString("source") ?: "",
            updated_at = alertsNode.getString("updated_at")
        )

        // Flood Exposure (optional)
        var floodExposure: ContextFloodExposure? = null
        val floodNode = root.getObject("flood_exposure")
        if (floodNode != null) {
            floodExposure = ContextFloodExposure(
                at_risk = floodNode.getBoolean("at_risk") ?: false,
                eta_minutes = floodNode.getInt("eta_minutes"),
                predicted_depth_m = floodNode.getDouble("predicted_depth_m"),
                ground_msl_m = floodNode.getDouble("ground_msl_m"),
                basin = floodNode.getString("basin"),
                gauge_id = floodNode.getString("gauge_id"),
                model_run_at = floodNode.getString("model_run_at"),
                source = floodNode.getString("source"),
                updated_at = floodNode.getString("updated_at"),
                stale = floodNode.getBoolean("stale") ?: false
            )
        }

        // Weather (optional)
        var weather: ContextWeather? = null
        val weatherNode = root.getObject("weather")
        if (weatherNode != null) {
            var current: WeatherCurrent? = null
            val currentNode = weatherNode.getObject("current")
            if (currentNode != null) {
                current = WeatherCurrent(
                    temperature_c = currentNode.getDouble("temperature_c"),
                    precipitation_mm = currentNode.getDouble("precipitation_mm"),
                    wind_kph = currentNode.getDouble("wind_kph"),
                    wind_gust_kph = currentNode.getDouble("wind_gust_kph"),
                    humidity_pct = currentNode.getDouble("humidity_pct"),
                    weather_code = currentNode.getInt("weather_code"),
                    apparent_temperature_c = currentNode.getDouble("apparent_temperature_c"),
                    cloud_cover_pct = currentNode.getDouble("cloud_cover_pct"),
                    pressure_hpa = currentNode.getDouble("pressure_hpa"),
                    wind_direction_deg = currentNode.getDouble("wind_direction_deg"),
                    uv_index = currentNode.getDouble("uv_index"),
                    solar_radiation_wm2 = currentNode.getDouble("solar_radiation_wm2"),
                    visibility_km = currentNode.getDouble("visibility_km"),
                    is_day = currentNode.getBoolean("is_day"),
                    sunrise = currentNode.getString("sunrise"),
                    sunset = currentNode.getString("sunset")
                )
            }

            val hourlyList = mutableListOf<WeatherHourly>()
            weatherNode.getArray("hourly")?.forEach { node ->
                val obj = node.asObject() ?: return@forEach
                val timeStr = obj.getString("t") ?: ""
                hourlyList.add(
                    WeatherHourly(
                        t = timeStr,
                        temperature_c = obj.getDouble("temperature_c"),
                        precipitation_mm = obj.getDouble("precipitation_mm"),
                        wind_kph = obj.getDouble("wind_kph"),
                        precipitation_probability_pct = obj.getDouble("precipitation_probability_pct"),
                        cloud_cover_pct = obj.getDouble("cloud_cover_pct"),
                        wind_direction_deg = obj.getDouble("wind_direction_deg"),
                        uv_index = obj.getDouble("uv_index"),
                        weather_code = obj.getInt("weather_code")
                    )
                )
            }

            val dailyList = mutableListOf<WeatherDaily>()
            weatherNode.getArray("daily")?.forEach { node ->
                val obj = node.asObject() ?: return@forEach
                // Daily entries without a date are dropped. Hourly entries are kept with an empty
                // time instead.
                val dateStr = obj.getString("date") ?: return@forEach
                dailyList.add(
                    WeatherDaily(
                        date = dateStr,
                        weather_code = obj.getInt("weather_code"),
                        temp_max_c = obj.getDouble("temp_max_c"),
                        temp_min_c = obj.getDouble("temp_min_c"),
                        precipitation_sum_mm = obj.getDouble("precipitation_sum_mm"),
                        precipitation_probability_max_pct = obj.getDouble("precipitation_probability_max_pct"),
                        cloud_cover_mean_pct = obj.getDouble("cloud_cover_mean_pct"),
                        uv_index_max = obj.getDouble("uv_index_max"),
                        wind_max_kph = obj.getDouble("wind_max_kph"),
                        wind_gust_max_kph = obj.getDouble("wind_gust_max_kph"),
                        wind_direction_deg = obj.getDouble("wind_direction_deg"),
                        sunrise = obj.getString("sunrise"),
                        sunset = obj.getString("sunset")
                    )
                )
            }

            weather = ContextWeather(
                point_id = weatherNode.getString("point_id") ?: "",
                distance_km = weatherNode.getDouble("distance_km") ?: 0.0,
                current = current,
                hourly = hourlyList,
                daily = dailyList,
                source = weatherNode.getString("source") ?: "",
                updated_at = weatherNode.getString("updated_at") ?: ""
            )
        }

        // Gauges
        val gaugesNode = root.getObject("gauges") ?: throw IllegalArgumentException("Missing required 'gauges' in context JSON")
        val gaugeItems = mutableListOf<ContextGaugeItem>()
        gaugesNode.getArray("items")?.forEach { node ->
            val obj = node.asObject() ?: return@forEach

            val seriesList = mutableListOf<GaugeSeriesPoint>()
            obj.getArray("series")?.forEach { sNode ->
                val sObj = sNode.asObject() ?: return@forEach
                seriesList.add(
                    GaugeSeriesPoint(
                        t = sObj.getString("t") ?: "",
                        level_m = sObj.getDouble("level_m") ?: 0.0
                    )
                )
            }

            val forecastSeriesList = mutableListOf<GaugeSeriesPoint>()
            obj.getArray("forecast_series")?.forEach { fNode ->
                val fObj = fNode.asObject() ?: return@forEach
                forecastSeriesList.add(
                    GaugeSeriesPoint(
                        t = fObj.getString("t") ?: "",
                        level_m = fObj.getDouble("level_m") ?: 0.0
                    )
                )
            }

            val dailyWindowList = mutableListOf<GaugeDailyWindowItem>()
            obj.getArray("daily_window")?.forEach { dwNode ->
                val dwObj = dwNode.asObject() ?: return@forEach
                val dayOffset = dwObj.getInt("day_offset") ?: 0
                dailyWindowList.add(
                    GaugeDailyWindowItem(
                        day_offset = dayOffset,
                        date = dwObj.getString("date") ?: "",
                        label = dwObj.getString("label") ?: "",
                        level_m = dwObj.getDouble("level_m") ?: 0.0,
                        min_m = dwObj.getDouble("min_m") ?: dwObj.getDouble("level_m") ?: 0.0,
                        max_m = dwObj.getDouble("max_m") ?: dwObj.getDouble("level_m") ?: 0.0,
                        discharge_m3s = dwObj.getDouble("discharge_m3s"),
                        rain_mm = dwObj.getDouble("rain_mm"),
                        status = dwObj.getString("status") ?: "NORMAL",
                        is_forecast = dwObj.getBoolean("is_forecast") ?: (dayOffset > 0)
                    )
                )
            }

            gaugeItems.add(
                ContextGaugeItem(
                    gauge_id = obj.getString("gauge_id") ?: "",
                    station_name = obj.getString("station_name") ?: "",
                    basin = obj.getString("basin"),
                    level_m = obj.getDouble("level_m") ?: 0.0,
                    alert_m = obj.getDouble("alert_m"),
                    minor_m = obj.getDouble("minor_m"),
                    major_m = obj.getDouble("major_m"),
                    rise_rate_m_per_hr = obj.getDouble("rise_rate_m_per_hr"),
                    distance_km = obj.getDouble("distance_km"),
                    observed_at = obj.getString("observed_at") ?: "",
                    series = seriesList,
                    forecast_series = forecastSeriesList,
                    daily_window = dailyWindowList,
                    projected_peak_m = obj.getDouble("projected_peak_m"),
                    projected_trend = obj.getString("projected_trend"),
                    forecast_basis = obj.getString("forecast_basis")
                )
            )
        }
        val gauges = ContextGauges(
            items = gaugeItems,
            source = gaugesNode.getString("source") ?: "",
            updated_at = gaugesNode.getString("updated_at")
        )

        // Shelters
        val sheltersNode = root.getObject("shelters") ?: throw IllegalArgumentException("Missing required 'shelters' in context JSON")
        val shelterItems = mutableListOf<ContextShelterItem>()
        sheltersNode.getArray("items")?.forEach { node ->
            val obj = node.asObject() ?: return@forEach

            val geometryPoints = mutableListOf<Pair<Double, Double>>()
            obj.getArray("route_geometry")?.forEach { pointNode ->
                val pointArray = pointNode.asArray()?.list ?: return@forEach
                // Each point is read as [lat, lon]. Entries after the second are ignored. Points
                // that are shorter, non-array or non-numeric are skipped rather than failing the
                // shelter.
                if (pointArray.size >= 2) {
                    val lat = pointArray[0].asDouble()
                    val lon = pointArray[1].asDouble()
                    if (lat != null && lon != null) {
                        geometryPoints.add(Pair(lat, lon))
                    }
                }
            }

            // The non-null assertions below throw a NullPointerException if verification_status,
            // shelter_id or name is absent. This check must therefore reject any object lacking
            // those fields. Route geometry is read before this check, so it is discarded for
            // rejected shelters.
            if (!isVerifiedContextShelterObject(obj)) return@forEach

            val verificationStatus = obj.getString("verification_status")!!.trim()
            val elevationM = obj.getDouble("elevation_m")
            // When elevation_m_msl is absent, the plain elevation_m value is reused.
            val elevationMslM = obj.getDouble("elevation_m_msl") ?: elevationM
            // A blank contact_phone counts as missing, so the legacy phone key is tried next.
            val phone = obj.getString("contact_phone")?.trim()?.takeIf { it.isNotEmpty() }
                ?: obj.getString("phone")?.trim()?.takeIf { it.isNotEmpty() }
            // A blank shelter_code likewise falls back to certification_code.
            val shelterCode = obj.getString("shelter_code")?.trim()?.takeIf { it.isNotEmpty() }
                ?: obj.getString("certification_code")?.trim()?.takeIf { it.isNotEmpty() }
            shelterItems.add(
                ContextShelterItem(
                    shelter_id = obj.getString("shelter_id")!!.trim(),
                    name = obj.getString("name")!!.trim(),
                    lat = obj.getDouble("lat") ?: 0.0,
                    lon = obj.getDouble("lon") ?: 0.0,
                    distance_km = obj.getDouble("distance_km") ?: 0.0,
                    verification_status = verificationStatus,
                    structural_safety = obj.getString("structural_safety")?.trim()?.takeIf { it.isNotEmpty() },
                    shelter_code = shelterCode,
                    shelter_type = obj.getString("shelter_type")?.trim()?.takeIf { it.isNotEmpty() },
                    capacity = obj.getInt("capacity"),
                    occupancy = obj.getInt("occupancy") ?: obj.getInt("current_occupancy"),
                    status = obj.getString("status")?.trim()?.takeIf { it.isNotEmpty() },
                    route_status = obj.getString("route_status")?.trim()?.takeIf { it.isNotEmpty() },
                    phone = phone,
                    gn_pcode = obj.getString("gn_pcode")?.trim()?.takeIf { it.isNotEmpty() },
                    elevation_m = elevationM,
                    elevation_m_msl = elevationMslM,
                    hand_m = obj.getDouble("hand_m"),
                    higher_ground_than_citizen = obj.getBoolean("higher_ground") ?: false,
                    sphere_toilet_ratio = parseSphereToiletRatio(obj),
                    potable_water_liters = obj.getInt("potable_water_liters"),
                    phi_sanitation_status = obj.getString("phi_sanitation_status")?.trim()?.takeIf { it.isNotEmpty() },
                    road_access_class = obj.getString("road_access_class")?.trim()?.takeIf { it.isNotEmpty() },
                    water_burn_rate_lpd = obj.getDouble("water_burn_rate_lpd"),
                    rations_days_remaining = obj.getDouble("rations_days_remaining"),
                    medical_supply_status = obj.getString("medical_supply_status")?.trim()?.takeIf { it.isNotEmpty() },
                    toilets_total = obj.getInt("toilets_total"),
                    septic_backflow_safe = obj.getBoolean("septic_backflow_safe"),
                    facilities = parseFacilitiesList(obj),
                    route_distance_km = obj.getDouble("route_distance_km"),
                    route_duration_min = obj.getDouble("route_duration_min"),
                    route_safe = obj.getBoolean("route_safe") ?: true,
                    route_source = obj.getString("route_source"),
                    route_geometry = geometryPoints
                )
            )
        }
        val shelters = ContextShelters(
            items = shelterItems,
            source = sheltersNode.getString("source") ?: "",
            updated_at = sheltersNode.getString("updated_at"),
            delisted_hazard_count = sheltersNode.getInt("delisted_hazard_count") ?: 0,
            active_hazard_summary = sheltersNode.getString("active_hazard_summary"),
            citizen_elevation_m = sheltersNode.getDouble("citizen_elevation_m")
        )

        // Freshness
        val freshnessNode = root.getObject("freshness") ?: throw IllegalArgumentException("Missing required 'freshness' in context JSON")
        val freshness = ContextFreshness(
            last_core_sync_at = freshnessNode.getString("last_core_sync_at"),
            stale = freshnessNode.getBoolean("stale") ?: false
        )

        // Relay numbers; saved whenever the array is present, even if empty
        val relayNumbers = mutableListOf<String>()
        root.getArray("relay_numbers")?.let { relayArray ->
            relayArray.forEach { node ->
                val phone = node.asString()?.trim()?.takeIf { it.isNotEmpty() }
                if (phone != null) {
                    relayNumbers.add(phone)
                }
            }
            // This is the only side effect of parsing. It runs only after every required section
            // has passed its check, so a payload rejected above never overwrites the stored relay
            // numbers. An array holding only blank or non-string entries still saves an empty
            // list.
            RelayNumbersManager.saveVerifiedContextRelayNumbers(null, relayNumbers)
        }

        // This depends on place having been parsed first, because incidents are matched against
        // the GN unit's pcode.
        val verifiedIncidents = parseVerifiedIncidentsFromNode(root, place.gn.pcode)

        return PublicContextResponse(
            contract_version = contractVersion,
            node_id = nodeId,
            query = query,
            place = place,
            alerts = alerts,
            flood_exposure = floodExposure,
            weather = weather,
            gauges = gauges,
            shelters = shelters,
            freshness = freshness,
            relay_numbers = relayNumbers,
            verified_incidents = verifiedIncidents
        )
    }

}
