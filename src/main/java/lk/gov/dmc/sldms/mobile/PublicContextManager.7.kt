package lk.gov.dmc.sldms.mobile

import android.content.Context
import java.net.URLEncoder
import java.util.Locale
import lk.gov.dmc.sldms.mobile.core.SwarmClient
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.ResolvedPlace

object PublicContextManager {

    @Volatile private var lastFetchedLat: Double? = null
    @Volatile private var lastFetchedLon: Double? = null
    @Volatile private var currentContext: PublicContextResponse? = null

    @Volatile private var isOffline = false
    @Volatile private var offlineRelativeTime: String? = null

    fun reverseTranslateAdmin(lat: Double, lon: Double, onResult: (Triple<AdminUnit, AdminUnit, AdminUnit>?) -> Unit) {
        Thread {
            // Locale.US keeps the decimal separator a dot whatever the device locale; a comma
            // would break the query string. Six decimals is about 0.1 m.
            val latStr = String.format(Locale.US, "%.6f", lat)
            val lonStr = String.format(Locale.US, "%.6f", lon)
            val path = "/api/v1/public/reverse-admin?lat=$latStr&lon=$lonStr"

            val result = runCatching {
                val response = SwarmClient.defaultInstance.executeRequestWithFailover(path)
                if (response.success && response.statusCode == 200) {
                    val jsonObj = JsonAst.JsonParser.parse(response.body).asObject()
                    val districtObj = jsonObj?.getObject("district")
                    val dsObj = jsonObj?.getObject("ds")
                    val gnObj = jsonObj?.getObject("gn")
                    
                    // All three levels must be present. A partial answer, a non-200 status or any
                    // exception in the request or parse ends up in the local lookup below.
                    if (districtObj != null && dsObj != null && gnObj != null) {
                        Triple(
                            parseAdminUnit(districtObj),
                            parseAdminUnit(dsObj),
                            parseAdminUnit(gnObj)
                        )
                    } else null
                } else null
            }.getOrNull() ?: run {
                // Local reverse lookup fallback if the server gives no usable answer
                val localHierarchy = lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository.resolveAdminHierarchyByCoordsInstant(lat, lon)
                if (localHierarchy != null) {
                    val (district, ds, gn) = localHierarchy
                    Triple(
                        AdminUnit(district.pcode, district.nameEn, district.nameSi, district.nameTa, "district"),
                        AdminUnit(ds.pcode, ds.nameEn, ds.nameSi, ds.nameTa, "ds"),
                        AdminUnit(gn.pcode, gn.nameEn, gn.nameSi, gn.nameTa, "gn")
                    )
                } else null
            }
            // Called on the worker thread, with null when neither the server nor the local lookup
            // resolves the point.
            onResult(result)
        }.start()
    }

    fun fetchContextForPinnedPlace(
        gnPcode: String,
        lat: Double? = null,
        lon: Double? = null,
        onComplete: ((kotlin.Result<PublicContext>) -> Unit)? = null,
    ) {
        Thread {
            // The GN centroid is used when the caller's coords are missing or
            // outside Sri Lanka, so the context request and the weather fallback
            // both key to the picked GN.
            fun inSriLanka(la: Double?, lo: Double?): Boolean =
                la != null && lo != null && la in 5.5..10.0 && lo in 79.4..82.0

            // The GN record is only looked up when the caller's coords fail the bounds check, so
            // it is null whenever the caller's coords are used.
            val unit = if (!inSriLanka(lat, lon)) {
                lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository.findGnByPcode(gnPcode)
            } else null
            val effLat: Double? = when {
                inSriLanka(lat, lon) -> lat
                // The centroid is range-checked too; an out-of-range centroid leaves the coords
                // null, and the request falls back to the gn query.
                unit != null -> unit.latitude.takeIf { it in 5.5..10.0 }
                else -> null
            }
            val effLon: Double? = when {
                inSriLanka(lat, lon) -> lon
                unit != null -> unit.longitude.takeIf { it in 79.4..82.0 }
                else -> null
            }

            val latStr = effLat?.let { String.format(Locale.US, "%.6f", it) }
            val lonStr = effLon?.let { String.format(Locale.US, "%.6f", it) }
            val path = if (latStr != null && lonStr != null) {
                "/api/v1/public/context?lat=$latStr&lon=$lonStr"
            } else {
                "/api/v1/public/context?gn=${URLEncoder.encode(gnPcode.trim(), "UTF-8")}"
            }

            try {
                val response = SwarmClient.defaultInstance.executeRequestWithFailover(path)
                if (response.success && response.statusCode == 200) {
                    val parsed = parseContextJson(response.body)
                    // 0.0 is passed only when no coordinates were found, which is also when the
                    // request was keyed by gn alone.
                    val domain = toDomainContext(parsed, fallbackLat = effLat ?: 0.0, fallbackLon = effLon ?: 0.0)
                    val wx = domain.weather
                    val place = domain.place
                    // The server-resolved place coordinates win over the request coords if they
                    // fall inside Sri Lanka.
                    val wxLat = place?.latitude?.takeIf { it in 5.5..10.0 } ?: effLat
                    val wxLon = place?.longitude?.takeIf { it in 79.4..82.0 } ?: effLon
                    // If the server returned no hourly or daily weather,
                    // fetch the weather directly from Open-Meteo.
                    if ((wx == null || wx.hourly.isEmpty() || wx.daily.isEmpty()) && wxLat != null && wxLon != null) {
                        fetchDirectOpenMeteoWeather(
                            lat = wxLat,
                            lon = wxLon,
                            onResult = { directWeather ->
                                onComplete?.invoke(
                                    Result.success(
                                        domain.copy(
                                            weather = if (directWeather.hourly.isEmpty()) {
                                                // An Open-Meteo result with no hourly data keeps the
                                                // server's weather, which may itself be null or
                                                // partial.
                                                wx
                                            } else {
                                                directWeather
                                            }
                                        )
                                    )
                                )
                            }
                        )
                    } else {
                        onComplete?.invoke(Result.success(domain))
                    }
                } else {
                    // If the server request fails, fall back to Open-Meteo
                    // weather at the effective coordinates.
                    if (effLat != null && effLon != null) {
                        fetchDirectOpenMeteoWeather(effLat, effLon) { directWeather ->
                            onComplete?.invoke(
                                Result.success(
                                    PublicContext(
                                        place = ResolvedPlace(unit?.nameEn ?: "Location", gnPcode, effLat, effLon),
                                        weather = directWeather,
                                        alerts = emptyList(),
                                        infrastructure = emptyList(),
                                    ),
                                ),
                            )
                        }
                    } else {
                        // Failure is reported only when the server failed and there are no
                        // coordinates for the weather fallback.
                        onComplete?.invoke(Result.failure(Exception(response.errorMessage ?: "HTTP ${response.statusCode}")))
                    }
                }
            } catch (error: Exception) {
                onComplete?.invoke(Result.failure(error))
            }
        }.start()
    }

    /**
     * Coded context pull over SMS. Encodes a P9 pull request and sends it to the
     * trusted SMS relay numbers. Tries a direct send first; falls back to opening an
     * SMS composer preloaded with the first coded frame.
     *
     * Returns (true, encodedBody) if the coded SMS was sent or the composer was launched,
     * (false, message) if no relay numbers are known.
     */
    fun requestContextViaEmnetSms(
        context: Context?,
        lat: Double? = lastFetchedLat,
        lon: Double? = lastFetchedLon,
        pinnedGnPcodes: List<String> = emptyList(),
        smsTransport: SmsTransport? = null,
        composerFallback: ComposerFallback? = null,
    ): Pair<Boolean, String> {
        val nowSec = System.currentTimeMillis() / 1000L
        // The request id is "C" plus seconds mod 10000, padded to four digits; e.g. nowSec
        // 1700001234 gives "C1234". It repeats every 10000 seconds.
        val reqIdHex = "C" + (nowSec % 10000).toString().padStart(4, '0')

        // Order of precedence: argument, last context query, then a fixed default point.
        val centerLat = lat ?: currentContext?.query?.lat ?: 6.9271
        val centerLon = lon ?: currentContext?.query?.lon ?: 79.8612

        // At most three pinned pcodes are sent, trimmed, with blanks dropped.
        val pList = pinnedGnPcodes.map { it.trim() }.filter { it.isNotBlank() }.take(3)

        val pullReq = P9Message(
            inner = 1,
            outer = 9,
            senderId = SwarmNodeRouter.getClientDeviceId(context),
            seq = SwarmNodeRouter.nextClientCounter(context),
            latE5 = Math.round(centerLat * 100000.0).toInt(),
            lonE5 = Math.round(centerLon * 100000.0).toInt(),
            from_gn = pList,
        )

        // Encode the request into burst frames with parity.
        val burstFrames = EmnetFrameCodec.encodeBurstWithParity(pullReq)
        // Only the first frame is returned and given to the composer; the parity frames go out
        // only on a direct send.
        val codedBody = burstFrames.first()

        // Stored trusted relays take precedence; the context's relay list is used only when none
        // are stored.
        val trustedRelays = RelayNumbersManager.getTrustedRelayNumbers(context).ifEmpty { currentContext?.relayNumbers ?: emptyList() }
        val validDests = trustedRelays.filter { it.isNotBlank() }
        if (validDests.isEmpty()) {
            return Pair (false, "No swarm SMS relay endpoints synced yet")
        }

        // Try sending the burst frames directly over SMS
        val transport = smsTransport ?: context?.let { AndroidSmsTransport(it) }
        if (transport != null && transport.isPermissionGranted()) {
            // Stops at the first destination that accepted at least one frame, so a partial burst
            // counts as sent and later relays are not tried.
            for (dest in validDests) {
                var sentCount = 0
                for ((idx, frame) in burstFrames.withIndex()) {
                    // Part ids are the request id for frame 0, then "-p1", "-p2"…, e.g. C1234,
                    // C1234-p1.
                    val partId = if (idx == 0) reqIdHex else "$reqIdHex-p$idx"
                    if (transport.sendSms(dest, frame, partId)) {
                        sentCount++
                    }
                }
                if (sentCount > 0) {
                    isOffline = true
                    offlineRelativeTime = "EMNet coded request sent · awaiting reply"
                    notifyListeners()
                    return Pair(true, codedBody)
                }
            }
        }

        // Fall back to opening the first frame in an SMS composer
        val primaryDest = validDests.first()
        val composer = composerFallback ?: context?.let { DefaultComposerFallback(it) }
        // A missing composer or any throw from it counts as not launched.
        val success = try {
            composer?.launchComposer(primaryDest, codedBody) ?: false
        } catch (e: Throwable) {
            false
        }
        if (success) {
            isOffline = true
            offlineRelativeTime = "EMNet coded SMS opened"
            notifyListeners()
        }
        // On failure the second element is still the coded frame, not an error message.
        return Pair(success, codedBody)
    }

}
