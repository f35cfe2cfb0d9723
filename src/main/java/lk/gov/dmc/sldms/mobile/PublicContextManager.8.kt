package lk.gov.dmc.sldms.mobile

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.FloodExposure
import lk.gov.dmc.sldms.mobile.data.FreshnessMetadata
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.PinnedPlacesRepository
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.ResolvedPlace
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

object PublicContextManager {
    /**
     * Volatile makes writes from whichever thread applies a message visible to readers on other
     * threads.
     */
    @Volatile private var currentContext: PublicContextResponse? = null
    @Volatile private var isOffline: Boolean = false

    @Volatile private var lastFetchedLat: Double? = null
    @Volatile private var lastFetchedLon: Double? = null
    @Volatile private var offlineRelativeTime: String? = null

    /**
     * Apply context data received offline in a decoded EMNet coded message (P9 format).
     * Runs synchronously, replaces the active context in memory and refreshes pinned
     * places that match the per-GN summaries carried in the message.
     */
    fun applyDecodedCtxSync(msg: P9Message, pinnedRepo: PinnedPlacesRepository? = null, appContext: Context? = null): PublicContextResponse {
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state, and
        // the UTC zone makes the literal 'Z' suffix match the formatted time.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val timestamp = sdf.format(Date())

        // Keep track of prior context to fallback on missing details if applicable
        val prev = currentContext

        // The pcode comes from the message first, then from the previous context, and only then
        // from the fixed default.
        val pcodeToUse = if (msg.gnPcode.isNotBlank()) msg.gnPcode else prev?.place?.gn?.pcode ?: "LK1103005"
        val localGn = GeoUnitsRepository.findGnByPcode(pcodeToUse)
        val gnName = localGn?.nameEn ?: prev?.place?.gn?.nameEn ?: "Resolved Division"

        val atRisk = msg.atRisk
        val alertLevelInt = msg.alertLevel

        // An alert is only emitted when the message carries a label. Severity is CRITICAL for
        // level 3 and above or when atRisk is set, otherwise WARNING.
        val alertsList = if ((alertLevelInt > 0 || atRisk) && msg.alertLabel.isNotBlank()) {
            listOf(ContextAlertItem(
                id = "EMNET-SD-${msg.counter}",
                type = "FLOOD",
                label = msg.alertLabel,
                severity = if (alertLevelInt >= 3 || atRisk) "CRITICAL" else "WARNING",
                issuedAt = timestamp,
                sourceProvider = "emnet_sd"
            ))
        } else emptyList()

        // The gauge level arrives in centimetres, so 250 cm becomes 2.5 m.
        val gaugeDepth = msg.gaugeLevelCm.toDouble() / 100.0
        // With no label and a level of zero or less, the previous gauges are kept rather than
        // cleared.
        val gaugesList = if (msg.gaugeLabel.isNotBlank() || msg.gaugeLevelCm > 0) {
            val trend = when (msg.gaugeTrendIdx) {
                1 -> "RISING"
                2 -> "FALLING"
                else -> "STABLE"
            }
            // Thresholds are offsets from the current depth, so the reading always sits below
            // warning. At 2.5 m, warning is 3.3, minor flood is 4.0 and major flood is 5.0.
            listOf(ContextGaugeItem(
                id = "EMNET-G-${msg.counter}",
                name = msg.gaugeLabel.ifBlank { "River Gauge" },
                stationName = msg.gaugeLabel.ifBlank { "River Gauge" },
                currentDepthM = gaugeDepth,
                warningLevelM = gaugeDepth + 0.8,
                minorFloodLevelM = gaugeDepth + 1.5,
                majorFloodLevelM = gaugeDepth + 2.5,
                riseRateMphr = if (trend == "RISING") 0.06 else if (trend == "FALLING") -0.05 else 0.0,
                lastUpdated = timestamp,
                history24h = listOf(GaugeSeriesPoint(timestamp, gaugeDepth)),
                trend = trend
            ))
        } else {
            prev?.gauges?.items ?: emptyList()
        }

        // Add the relayed shelter unless an existing shelter already matches its label
        val sheltersList = if (msg.shelterLabel.isNotBlank()) {
            val existing = prev?.shelters?.items ?: emptyList()
            // The match is a case-insensitive substring test. Once a relayed shelter is stored
            // under its label, repeating the same message does not add it again.
            val matchesExisting = existing.any { it.name.contains(msg.shelterLabel, ignoreCase = true) }
            if (!matchesExisting) {
                // The shelter is placed at the last fetched position, or at the fixed fallback
                // coordinates if no fetch has happened.
                val newItem = ContextShelterItem(
                    id = "EMNET-SH-${msg.counter}",
                    name = msg.shelterLabel,
                    lat = lastFetchedLat ?: 6.9271,
                    lon = lastFetchedLon ?: 79.8612,
                    score = 0.8,
                    sourceTag = "DMC_CERTIFIED",
                    status = "OPEN",
                    isDmcCertified = true,
                    isEmnetRelayed = true
                )
                // The relayed shelter goes ahead of the existing ones, and the existing ones are
                // kept.
                listOf(newItem) + existing
            } else {
                existing
            }
        } else {
            prev?.shelters?.items ?: emptyList()
        }

        // District and DS come from the previous context when present. Otherwise they are built
        // from the 4- and 6-character pcode prefixes, so "LK1103005" gives "LK11" and "LK1103".
        // The escape ETA falls back to 45 minutes only when at risk and the message has no
        // positive value.
        val updatedContext = PublicContextResponse(
            apiVersion = "3.0.3",
            mode = "emnet-coded-relay",
            query = ContextQuery(
                lat = lastFetchedLat,
                lon = lastFetchedLon,
                resolvedGnPcode = pcodeToUse
            ),
            place = ContextPlace(
                district = prev?.place?.district ?: AdminUnit(pcodeToUse.take(4), "Sri Lanka", level = "district"),
                ds = prev?.place?.ds ?: AdminUnit(pcodeToUse.take(6), gnName, level = "ds"),
                gn = AdminUnit(pcodeToUse, gnName, level = "gn"),
                sourceProvider = "emnet_sd",
                lastVerified = timestamp
            ),
            alerts = ContextAlerts(
                items = alertsList,
                sourceProvider = "emnet_sd",
                lastVerified = timestamp
            ),
            floodExposure = ContextFloodExposure(
                isAtRisk = atRisk,
                etaToEscapeMinutes = if (msg.etaMinutes > 0) msg.etaMinutes else if (atRisk) 45 else null,
                sourceProvider = "emnet_sd",
                lastVerified = timestamp
            ),
            weather = ContextWeather(
                pcode = pcodeToUse,
                aqi = 0.0,
                current = WeatherCurrent(
                    temp = msg.tempC,
                    precip = msg.rainMm,
                    wind = msg.windKmh.toDouble()
                ),
                hourly = prev?.weather?.hourly ?: emptyList(),
                daily = prev?.weather?.daily ?: emptyList(),
                sourceProvider = "emnet_sd",
                lastVerified = timestamp
            ),
            gauges = ContextGauges(
                items = gaugesList,
                sourceProvider = "emnet_sd",
                lastVerified = timestamp
            ),
            shelters = ContextShelters(
                items = sheltersList,
                sourceProvider = "emnet_sd",
                lastVerified = timestamp
            ),
            freshness = ContextFreshness(
                sourceLastVerified = timestamp,
                offlineFallbackActive = false
            )
        )

        // Refresh pinned places whose GN pcode matches a relayed per-GN summary
        msg.ctxPins.let { ctxList ->
            if (pinnedRepo != null && ctxList.isNotEmpty()) {
                // Pins are read once, so updates made inside the loop are not seen by later
                // summaries.
                val currentPins = pinnedRepo.getPinnedPlaces()
                for (ctx in ctxList) {
                    // Hyphens and case are ignored, so "lk-1103005" matches "LK1103005". Every
                    // matching pin is updated.
                    val matches = currentPins.filter { pin ->
                        pin.gnPcode.replace("-", "").equals(ctx.gnPcode.replace("-", ""), ignoreCase = true)
                    }
                    for (pin in matches) {
                        // A pin is at risk on either flag. Unlike the top-level alert, this does
                        // not require a label.
                        val isAtRisk = ctx.atRisk || ctx.alertLevel > 0
                        val alertsList = if (isAtRisk) {
                            listOf(
                                ActiveAlert(
                                    alertId = "EMNET-PIN-${ctx.gnPcode}",
                                    districtPcode = pin.gnDivision,
                                    alertTitle = "Active Flood / Weather Alert via EMNet (${ctx.gnPcode})",
                                    alertDescription = "Active Flood / Weather Alert via EMNet (${ctx.gnPcode})",
                                    alertInstruction = "Active Flood / Weather Alert via EMNet (${ctx.gnPcode})",
                                    severity = "WARNING",
                                    effectiveFrom = timestamp
                                )
                            )
                        } else emptyList()

                        // Missing pin coordinates become 0.0. Temperature and rain come from the
                        // per-GN summary, while wind and humidity come from the whole message.
                        val publicCtx = PublicContext(
                            resolvedPlace = ResolvedPlace(
                                district = pin.district,
                                dsDivision = pin.dsDivision,
                                gnDivision = pin.gnDivision,
                                gnPcode = pin.gnPcode,
                                latitude = pin.latitude ?: 0.0,
                                longitude = pin.longitude ?: 0.0
                            ),
                            activeAlerts = alertsList,
                            floodEstimate = FloodExposure(
                                isAtRisk = isAtRisk
                            ),
                            weatherSnapshot = WeatherSnapshot(
                                temperature = Math.round(ctx.tempC).toInt(),
                                condition = if (ctx.rainMm >= 10.0) "Heavy Rain (EMNet)" else "EMNet Update",
                                conditionSi = "EMNet Update",
                                conditionTa = "EMNet Update",
                                windSpeed = msg.windKmh,
                                rainMm = Math.round(ctx.rainMm).toInt(),
                                humidity = msg.humidityPct
                            ),
                            nearbyAcledEvents = emptyList(),
                            areaRiskProfile = emptyList(),
                            freshnessMetadata = FreshnessMetadata(
                                lastUpdatedEpochSeconds = System.currentTimeMillis() / 1000,
                                isStale = false,
                                lastSourceSync = "emnet-sd"
                            )
                        )
                        pinnedRepo.updatePinnedPlaceContext(pin.id, publicCtx, appContext)
                    }
                }
            }
        }

        // The in-memory state is replaced only after the pins are written, and listeners are
        // notified after all three fields are set.
        currentContext = updatedContext
        isOffline = true
        offlineRelativeTime = "Updated via EMNet Coded Sync"
        
        notifyListeners()
        return updatedContext
    }
}
