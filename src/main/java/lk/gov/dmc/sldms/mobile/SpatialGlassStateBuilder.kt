/*
 * Turns app state, the incident codebook and geographic search results into JSON text by appending
 * fields to a StringBuilder in a fixed order, without a JSON library. All values pass through esc
 * and the appendJsonString, appendNullableString and appendNullableDouble helpers. Text is
 * localized to English, Sinhala or Tamil through localizeText, which falls back to English.
 * buildStateJson is the main path: it normalizes the language, filters alerts and sanitizes
 * shelters first, then writes the app, place, status, alerts, weather, gauges, shelters,
 * pinnedPlaces, auth, aid, history, field and reportState sections, handing nested arrays to
 * private StringBuilder extensions. buildCodebookJson builds one codebook document per normalized
 * language and memoizes it, while shelter cleanup goes through a single shared ShelterRepository
 * held under a lock.
 */
package lk.gov.dmc.sldms.mobile

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.TransmissionResult
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.GeoUnit
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.data.ShelterRepository
import lk.gov.dmc.sldms.mobile.data.VerifiedIncidentItem
import lk.gov.dmc.sldms.mobile.data.WeatherFormatters
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

/**
 * Serializes the application state and the incident codebook into localized
 * (English, Sinhala, Tamil) JSON strings, built by direct sequential appends.
 */
object SpatialGlassStateBuilder {

    /** Memoization cache for codebook strings keyed by language */
    private val codebookCache = ConcurrentHashMap<String, String>()

    /** Single-source sanitizer + deduplicator for citizen shelter rendering */
    private val shelterSanitizer = ShelterRepository()

    /** Fast escaping for JSON strings */
    internal fun esc(value: String?): String = JsonUtils.escapeJson(value ?: "")

    /**
     * Resolves the display code for a shelter: the raw code if it is specific and not yet used,
     * otherwise SH-{id suffix}, salted until unique.
     */
    internal fun deriveDisplayShelterCode(
        id: String,
        rawCode: String?,
        usedCodes: MutableSet<String>,
        fallbackIndex: Int = 1
    ): String {
        // A null or whitespace-only rawCode becomes "", which the generic check below treats the
        // same as a missing code.
        val trimmed = rawCode?.trim().orEmpty()
        var code = ""

        // A code counts as generic when it is empty or equals "DMC Certified" in any letter case.
        // Generic codes always get the SH- form, even when nothing else uses them.
        val isGeneric = trimmed.isEmpty() ||
                trimmed.equals("DMC Certified", ignoreCase = true)

        if (!isGeneric) {
            val normalized = trimmed.uppercase(Locale.US)
            // usedCodes stores upper-cased forms, so "sh-12" and "Sh-12" collide. add returns
            // false for a repeat, which leaves code empty so the repeat falls through to the SH-
            // path. A code that is accepted is returned in the caller's original casing.
            if (usedCodes.add(normalized)) {
                code = trimmed
            }
        }

        if (code.isEmpty()) {
            // Example: id "a1b2c3d4-e5f6" gives cleanHex "a1b2c3d4e5f6" (12 chars), takeLast(6)
            // gives "d4e5f6", and the suffix becomes "D4E5F6". A short id such as "ab-12" gives
            // "AB12". An empty or all-hyphen id uses the zero-padded fallbackIndex, so index 3
            // becomes "0003".
            val cleanHex = id.replace("-", "").trim()
            val suffix = when {
                cleanHex.length >= 6 -> cleanHex.takeLast(6).uppercase(Locale.US)
                cleanHex.isNotEmpty() -> cleanHex.uppercase(Locale.US)
                else -> String.format(Locale.US, "%04d", fallbackIndex)
            }

            var candidate = "SH-$suffix"
            // salt is incremented before its first use, so the first alternate is "SH-D4E5F6-2",
            // then -3, and so on. The loop stops as soon as add succeeds, and that add also
            // records the chosen code for later calls that share the same set.
            var salt = 1
            while (!usedCodes.add(candidate.uppercase(Locale.US))) {
                salt++
                candidate = "SH-$suffix-$salt"
            }
            code = candidate
        }

        return code
    }

    /** Append a JSON string directly into the StringBuilder, escaping characters securely */
    private fun StringBuilder.appendJsonString(value: String?): StringBuilder {
        // esc turns null into "", so appendJsonString(null) writes an empty JSON string and never
        // null. Use appendNullableString when a null must survive into the output.
        return append('"').append(esc(value)).append('"')
    }

    /** Append a nullable JSON string directly into the StringBuilder */
    private fun StringBuilder.appendNullableString(value: String?): StringBuilder {
        // A null value becomes the bare literal null, and any other value, including "", becomes a
        // quoted escaped string.
        return if (value == null) append("null") else appendJsonString(value)
    }

    /** Append a nullable numeric double directly into the StringBuilder to prevent decimal defaults */
    private fun StringBuilder.appendNullableDouble(value: Double?, decimals: Int = 2): StringBuilder {
        // NaN and the infinities have no JSON number form, so they are written as null, the same
        // as a missing value.
        if (value == null || value.isNaN() || value.isInfinite()) {
            append("null")
        } else {
            // Locale.US keeps the decimal separator a dot whatever the device locale. For example,
            // 3.14159 gives "3.14" with decimals 2 and "3" with decimals 0. The output is rounded
            // text, so digits beyond decimals are lost.
            append(String.format(Locale.US, "%.${decimals}f", value))
        }
        return this
    }

    /** Helper to localize string fields on-the-fly */
    private fun localizeText(lang: String, en: String, si: String?, ta: String?): String {
        // Only "si" and "ta", after trimming and lower-casing, select a translation. A null or
        // blank translation falls back to en, and any other code such as "fr" returns en.
        return when (lang.trim().lowercase(Locale.US)) {
            "si" -> if (!si.isNullOrBlank()) si else en
            "ta" -> if (!ta.isNullOrBlank()) ta else en
            else -> en
        }
    }

    /**
     * Builds and returns the memoized localized domain codebook.
     */
    fun buildCodebookJson(lang: String = StitchThemeManager.currentLang): String {
        // Normalizing first limits the cache to three keys. "SI", " si " and "si" all share one
        // entry, and any unrecognized code shares the "en" entry.
        val normLang = when (lang.trim().lowercase(Locale.US)) {
            "si" -> "si"
            "ta" -> "ta"
            else -> "en"
        }
        // Nothing in this object clears the cache, so a language's codebook string is fixed after
        // its first build for the life of the process. Under a race, ConcurrentHashMap's getOrPut
        // may run the builder more than once, but only one result is kept and returned afterwards.
        return codebookCache.getOrPut(normLang) {
            serializeCodebookInternal(normLang)
        }
    }

    /**
     * The top-level keys are written in a fixed order: lang, domains, categories,
     * situationsByCategory, modifiers, impactCounts, aidClusters. Every array writes a comma
     * before each element except index 0, so no trailing commas are produced.
     */
    private fun serializeCodebookInternal(lang: String): String {
        val sb = StringBuilder(8192)
        sb.append('{')
        sb.append("\"lang\":").appendJsonString(lang).append(',')

        // Domains
        sb.append("\"domains\":[")
        // Domain titles come from d.title(lang), which gets the already-normalized language code.
        CodebookHierarchy.DOMAINS.forEachIndexed { i, d ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"id\":").appendJsonString(d.id).append(',')
            sb.append("\"icon\":").appendJsonString(d.icon).append(',')
            sb.append("\"title\":").appendJsonString(d.title(lang)).append(',')
            // officerOnly is appended unquoted, so it appears as a bare JSON boolean.
            sb.append("\"officerOnly\":").append(d.officerOnly).append(',')
            sb.append("\"categories\":[")
            // The inner lambda's i shadows the outer one, so the comma logic here counts category
            // codes, not domains.
            d.categoryCodes.forEachIndexed { i, cc ->
                if (i > 0) sb.append(',')
                sb.appendJsonString(cc)
            }
            sb.append("]}")
        }
        sb.append("],")

        // Categories
        sb.append("\"categories\":[")
        // Category titles go through localizeText, so a blank Sinhala or Tamil title shows the
        // English one.
        GeneratedCodebookCatalogue.CATEGORIES.forEachIndexed { i, c ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"code\":").appendJsonString(c.code).append(',')
            sb.append("\"cap\":").appendJsonString(c.cap).append(',')
            sb.append("\"who\":").appendJsonString(c.who).append(',')
            sb.append("\"icon\":").appendJsonString(c.icon).append(',')
            sb.append("\"title\":").appendJsonString(localizeText(lang, c.titleEn, c.titleSi, c.titleTa))
            sb.append('}')
        }
        sb.append("],")

        // Situations grouped by category
        sb.append("\"situationsByCategory\":{")
        // Each category code becomes one object key, even when it has no situations; in that case
        // its value is []. The firstCat flag does the comma separation that indexes do elsewhere.
        var firstCat = true
        GeneratedCodebookCatalogue.CATEGORIES.forEach { cat ->
            if (!firstCat) sb.append(',')
            firstCat = false
            sb.appendJsonString(cat.code).append(":[")
            // Situations are looked up per category code, so their order within each array is
            // whatever getSituationsForCategory returns.
            val sits = GeneratedCodebookCatalogue.getSituationsForCategory(cat.code)
            sits.forEachIndexed { i, s ->
                if (i > 0) sb.append(',')
                sb.append('{')
                sb.append("\"code\":").appendJsonString(s.code).append(',')
                // wireCode and triage are appended unquoted, so their string form must already be
                // a valid JSON literal.
                sb.append("\"wireCode\":").append(s.wireCode).append(',')
                sb.append("\"triage\":").append(s.triage).append(',')
                sb.append("\"title\":").appendJsonString(localizeText(lang, s.titleEn, s.titleSi, s.titleTa))
                sb.append('}')
            }
            sb.append(']')
        }
        sb.append("},")

        // Modifiers
        sb.append("\"modifiers\":[")
        CodebookHierarchy.MODIFIERS.forEachIndexed { i, m ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"code\":").appendJsonString(m.code).append(',')
            sb.append("\"name\":").appendJsonString(m.name).append(',')
            sb.append("\"title\":").appendJsonString(m.title(lang)).append(',')
            sb.append("\"values\":[")
            m.values.forEachIndexed { i, v ->
                if (i > 0) sb.append(',')
                // Modifier value titles always use titleEn, whatever lang is; only the modifier's
                // own title is localized.
                sb.append("{\"index\":").append(v.index).append(",\"title\":").appendJsonString(v.titleEn).append('}')
            }
            sb.append("]}")
        }
        sb.append("],")

        // Impact counts
        sb.append("\"impactCounts\":[")
        CodebookHierarchy.IMPACT_COUNTS.forEachIndexed { i, c ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"code\":").appendJsonString(c.code).append(',')
            sb.append("\"id\":").append(c.id).append(',')
            sb.append("\"key\":").appendJsonString(c.key).append(',')
            sb.append("\"title\":").appendJsonString(c.title(lang))
            sb.append('}')
        }
        sb.append("],")

        // Aid clusters
        sb.append("\"aidClusters\":[")
        // Aid clusters nest their needs arrays, one object per need.
        CodebookHierarchy.AID_CLUSTERS.forEachIndexed { i, cl ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"id\":").appendJsonString(cl.id).append(',')
            sb.append("\"icon\":").appendJsonString(cl.icon).append(',')
            sb.append("\"title\":").appendJsonString(cl.title(lang)).append(',')
            sb.append("\"needs\":[")
            cl.needs.forEachIndexed { i, need ->
                if (i > 0) sb.append(',')
                sb.append('{')
                sb.append("\"index\":").append(need.index).append(',')
                // The need code is derived by CodebookHierarchy.needCode from the need itself
                // rather than read from a field.
                sb.append("\"code\":").appendJsonString(CodebookHierarchy.needCode(need)).append(',')
                sb.append("\"p4Code\":").appendJsonString(need.p4Code).append(',')
                sb.append("\"unit\":").appendJsonString(need.unit).append(',')
                sb.append("\"title\":").appendJsonString(localizeText(lang, need.titleEn, need.titleSi, need.titleTa))
                sb.append('}')
            }
            sb.append("]}")
        }
        // The last array closes without a comma before the root brace.
        sb.append("]")
        sb.append('}')
        return sb.toString()
    }

    // ── Filter helpers ──────────────────────────

    private fun filterActionableAlerts(alerts: List<ActiveAlert>): List<ActiveAlert> {
        // An alert is dropped when its English title or its affected-areas text carries a demo
        // label. The remaining alerts are kept only if PublicContextManager judges their severity
        // and areas actionable, and their order is preserved.
        return alerts.filter { alert ->
            if (PublicContextManager.isDemoLabel(alert.titleEn)) return@filter false
            if (PublicContextManager.isDemoLabel(alert.affectedAreas)) return@filter false
            PublicContextManager.isActionableHazardAlert(alert.severity, alert.affectedAreas)
        }
    }

    private fun sanitizeAndDeduplicateShelters(
        items: List<CertifiedShelterItem>,
    ): List<CertifiedShelterItem> {
        // Empty input returns early without touching shelterSanitizer, so the repository keeps
        // whatever list it last held.
        if (items.isEmpty()) return emptyList()
        // shelterSanitizer is one shared instance. The set-then-get pair runs under its lock so
        // two concurrent builds cannot read each other's list between the two calls.
        return synchronized(shelterSanitizer) {
            shelterSanitizer.setShelters(items)
            shelterSanitizer.getAllShelters()
        }
    }

    /**
     * Builds the full application state JSON from the host snapshot in a single sequential pass.
     */
    fun buildStateJson(snapshot: SpatialGlassHostSnapshot): String {
        val sb = StringBuilder(16384)
        // The language is normalized the same way as in buildCodebookJson, so every localizeText
        // call below sees only "si", "ta" or "en".
        val lang = snapshot.lang.trim().lowercase(Locale.US).let {
            when (it) {
                "si" -> "si"
                "ta" -> "ta"
                else -> "en"
            }
        }

        // The theme flag is read once so effectiveTheme reflects a single reading for this build.
        val isDark = StitchThemeManager.isDark

        sb.append('{')

        val ctx = snapshot.context
        // Alerts are filtered once here, and the same list feeds status, alertCount and the alerts
        // array, so the count and the array length always agree.
        val alerts = filterActionableAlerts(ctx?.alerts ?: emptyList())
        // Snapshot shelters are used whenever they are non-empty; context shelters are used only
        // when the snapshot has none.
        val shelters = if (snapshot.shelters.isNotEmpty()) {
            snapshot.shelters
        } else {
            ctx?.shelters ?: emptyList()
        }
        val cleanShelters = sanitizeAndDeduplicateShelters(shelters)

        // ══ app: Application Metadata, System, and Session Preferences ══
        sb.append("\"app\":{")
        // The build number 313 written below is the same literal that updateInfo compares against
        // further down.
        sb.append("\"versionName\":").appendJsonString("3.1.2").append(',')
        sb.append("\"versionCode\":").append(313).append(',')
        sb.append("\"lang\":").appendJsonString(lang).append(',')
        sb.append("\"themeMode\":").appendJsonString(StitchThemeManager.currentTheme.name).append(',')
        sb.append("\"effectiveTheme\":").appendJsonString(if (isDark) "dark" else "light").append(',')
        sb.append("\"systemNightActive\":").append(StitchThemeManager.systemNightActive).append(',')
        sb.append("\"activeTab\":").appendJsonString(snapshot.activeTab).append(',')
        sb.append("\"activeSubView\":").appendJsonString(snapshot.activeSubView).append(',')
        sb.append("\"online\":").append(!snapshot.isOffline).append(',')
        sb.append("\"internetAvailable\":").append(snapshot.internetAvailable).append(',')
        sb.append("\"emnetAvailable\":").append(snapshot.emnetAvailable).append(',')
        sb.append("\"offlineRelativeTime\":").appendNullableString(snapshot.offlineRelativeTime).append(',')
        sb.append("\"connectionLabel\":").appendJsonString(
            if (snapshot.isOffline) {
                // For example, offline with relative time "5 min ago" gives "Offline (5 min ago)",
                // and offline without one gives "Offline".
                snapshot.offlineRelativeTime?.let { "Offline ($it)" } ?: "Offline"
            } else {
                "Connected"
            }
        ).append(',')
        sb.append("\"gpsStatusLabel\":").appendJsonString(snapshot.gpsStatusLabel).append(',')
        sb.append("\"gpsLocked\":").append(snapshot.gpsLocked).append(',')
        sb.append("\"gpsAccuracyM\":").appendNullableDouble(snapshot.gpsAccuracyM, 1).append(',')
        // Only undelivered outbox reports are counted here; the history section still lists
        // delivered ones.
        sb.append("\"outboxCount\":").append(snapshot.outboxReports.count { !it.isDelivered }).append(',')
        sb.append("\"pigeonCount\":").append(snapshot.pigeonCount).append(',')
        sb.append("\"emnetRelayCount\":").append(snapshot.emnetRelayCount).append(',')
        sb.append("\"activeNodeUrl\":").appendJsonString(snapshot.activeNodeUrl).append(',')
        // apply runs on sb and returns it, so the closing "]," is appended to the same builder
        // after the loop.
        sb.append("\"knownNodes\":[").apply {
            // distinct keeps first occurrences, so known nodes keep their order, seed URLs follow,
            // and a seed that is already known is not repeated.
            val allNodes = (snapshot.knownNodes + MobileAppMain.SEED_NODE_URLS).distinct()
            allNodes.forEachIndexed { i, node ->
                if (i > 0) sb.append(',')
                sb.appendJsonString(node)
            }
        }.append("],")
        sb.append("\"transportTier\":").appendJsonString(snapshot.transportTier.name).append(',')
        sb.append("\"transportTierLabel\":").appendJsonString(snapshot.transportTier.shortPill).append(',')
        sb.append("\"transportTiers\":[").apply {
            // Every transport tier is listed in enum declaration order, independent of which tier
            // is current.
            SwarmNodeRouter.TransportTier.values().forEachIndexed { i, tier ->
                if (i > 0) sb.append(',')
                sb.append("{\"name\":").appendJsonString(tier.name)
                    .append(",\"shortPill\":").appendJsonString(tier.shortPill)
                    .append(",\"label\":").appendJsonString(tier.labelEn)
                    .append('}')
            }
        }.append("],")
        sb.append("\"lastSmsAck\":").appendNullableString(snapshot.lastSmsAck).append(',')
        sb.append("\"bannerMessage\":").appendNullableString(snapshot.bannerMessage).append(',')
        sb.append("\"toastMessage\":").appendNullableString(snapshot.toastMessage).append(',')
        sb.append("\"actionBusy\":").append(snapshot.actionBusy).append(',')
        sb.append("\"platform\":").appendJsonString(snapshot.platform).append(',')
        // Runtime permission state
        val permissionsAllGranted = snapshot.locationGranted && snapshot.smsGranted &&
            snapshot.simStateGranted && snapshot.pigeonBleGranted &&
            snapshot.wifiDirectGranted && snapshot.notificationsGranted
        // allGranted, written last in this object, is true only when all six flags are true.
        sb.append("\"permissions\":{")
        sb.append("\"location\":").append(snapshot.locationGranted).append(',')
        sb.append("\"sms\":").append(snapshot.smsGranted).append(',')
        sb.append("\"simState\":").append(snapshot.simStateGranted).append(',')
        sb.append("\"pigeonBle\":").append(snapshot.pigeonBleGranted).append(',')
        sb.append("\"wifiDirect\":").append(snapshot.wifiDirectGranted).append(',')
        sb.append("\"notifications\":").append(snapshot.notificationsGranted).append(',')
        sb.append("\"allGranted\":").append(permissionsAllGranted)
        sb.append("},")
        // Active OTA update payload, if a newer build is available
        sb.append("\"updateInfo\":")
        // updateInfo is an object only when an APK is present and its versionCode is above 313.
        // For example, 314 gives the object, and 313 or lower gives null. Both branches return the
        // builder, so the elvis null applies only when updateApk itself is null.
        snapshot.updateApk?.let { apk ->
            if (apk.versionCode > 313) {
                sb.append('{')
                sb.append("\"versionCode\":").append(apk.versionCode).append(',')
                sb.append("\"versionName\":").appendJsonString(apk.versionName).append(',')
                sb.append("\"sizeBytes\":").append(apk.sizeBytes).append(',')
                sb.append("\"sha256\":").appendJsonString(apk.sha256).append(',')
                sb.append("\"downloadUrl\":").appendJsonString(apk.downloadUrl)
                sb.append('}')
            } else {
                sb.append("null")
            }
        } ?: sb.append("null")
        // This closes the app object opened at the start of the section.
        sb.append("},")

        // ══ place: Citizen's Location + Resolved Local Coordinates ══
        sb.append("\"place\":{")
        val place = ctx?.place
        val gpsFix = snapshot.gpsFix
        // Each coordinate independently prefers the live GPS fix over the resolved place. When
        // neither has a value, null is written.
        val lat = gpsFix?.latitude ?: place?.latitude
        val lon = gpsFix?.longitude ?: place?.longitude
        // Missing place fields are written as empty strings, not null.
        sb.append("\"district\":").appendJsonString(place?.district ?: "").append(',')
        sb.append("\"dsDivision\":").appendJsonString(place?.dsDivision ?: "").append(',')
        sb.append("\"gnDivision\":").appendJsonString(place?.gnDivision ?: "").append(',')
        sb.append("\"gnPcode\":").appendJsonString(place?.gnPcode ?: "").append(',')
        // When no place is resolved, displayName falls back to the GPS status label.
        sb.append("\"displayName\":").appendJsonString(place?.displayName ?: snapshot.gpsStatusLabel).append(',')
        sb.append("\"latitude\":").appendNullableDouble(lat, 5).append(',')
        sb.append("\"longitude\":").appendNullableDouble(lon, 5).append(',')
        // Elevation prefers citizenElevationM, then the flood exposure's ground MSL, and is
        // written with one decimal or as null.
        sb.append("\"groundElevationM\":").appendNullableDouble(
            ctx?.citizenElevationM ?: ctx?.floodExposure?.groundMslM,
            1
        )
        sb.append("},")

        // ══ status: Home screen hero card status ══
        val fe = ctx?.floodExposure
        // Matching is on upper-cased substrings, so "Amber Warning" and "red" both match. The
        // first match in alert order wins, and its upper-cased severity becomes sev below.
        val highAlert = alerts.firstOrNull { a ->
            val s = a.severity.uppercase(Locale.US)
            s.contains("RED") || s.contains("CRIT") || s.contains("EXTREME") ||
                s.contains("MAJOR") || s.contains("AMBER") || s.contains("WARN")
        }
        // A null floodExposure or a null atRisk both count as not at risk.
        val feAtRisk = fe?.atRisk == true
        // Compute severity from flood depth + alert set
        val sev = when {
            // The cases are checked in order. At risk with depth 1.6 gives CRITICAL. At risk with
            // depth 1.2, or null (read as 0.0), gives AMBER. Not at risk with a "Red" alert gives
            // "RED". Only an "Advisory" alert gives WATCH. No risk and no alerts gives CLEAR.
            feAtRisk && (fe?.predictedDepthM ?: 0.0) >= 1.5 -> "CRITICAL"
            feAtRisk -> "AMBER"
            highAlert != null -> highAlert.severity.uppercase(Locale.US)
            alerts.isNotEmpty() -> "WATCH"
            else -> "CLEAR"
        }
        // Determine isClear flag for strict bifurcation
        val isClear = !feAtRisk && alerts.isEmpty()
        // The else branch runs only when the status is neither clear nor at risk, which means
        // alerts is non-empty, so alerts.first() cannot throw there.
        val statusTitle = when {
            isClear -> "All Clear at Your Location"
            feAtRisk -> "Flood Risk Advisory Nearby"
            else -> localizeText(lang, alerts.first().titleEn, alerts.first().titleSi, alerts.first().titleTa)
        }
        // The hazard summary is used only when it is non-blank and the status is not clear. A
        // clear status with a place joins district, DS and GN division with " · ". At risk with no
        // alerts and no summary gives "".
        val statusSubtitle = when {
            !ctx?.activeHazardSummary.isNullOrBlank() && !isClear -> ctx?.activeHazardSummary ?: ""
            isClear && place != null -> "No active flood or hazard warnings for ${place.district} · ${place.dsDivision} · ${place.gnDivision}"
            isClear -> "Monitoring nearby river basins & weather sensors"
            else -> alerts.firstOrNull()?.affectedAreas ?: ""
        }

        sb.append("\"status\":{")
        sb.append("\"isClear\":").append(isClear).append(',')
        sb.append("\"atRisk\":").append(feAtRisk).append(',')
        sb.append("\"alertCount\":").append(alerts.size).append(',')
        sb.append("\"severity\":").appendJsonString(sev).append(',')
        sb.append("\"title\":").appendJsonString(statusTitle).append(',')
        sb.append("\"subtitle\":").appendJsonString(statusSubtitle).append(',')
        sb.append("\"floodExposure\":")
        if (fe == null) {
            sb.append("null")
        } else {
            sb.append('{')
            sb.append("\"atRisk\":").append(fe.atRisk).append(',')
            // A missing ETA is written as -1, not null.
            sb.append("\"etaMinutes\":").append(fe.etaMinutes ?: -1).append(',')
            sb.append("\"predictedDepthM\":").appendNullableDouble(fe.predictedDepthM, 2).append(',')
            sb.append("\"groundMslM\":").appendNullableDouble(fe.groundMslM, 1).append(',')
            sb.append("\"basin\":").appendNullableString(fe.basin).append(',')
            sb.append("\"gaugeId\":").appendNullableString(fe.gaugeId)
            sb.append('}')
        }
        sb.append("},")

        // ══ alerts: Active Public Hazard Advisories ══
        sb.append("\"alerts\":")
        // appendAlertsArray is shared with the pinned places, so both render alerts the same way.
        sb.appendAlertsArray(alerts, lang)
        sb.append(',')

        // ══ weather: current conditions + hourly and daily forecast ══
        sb.append("\"weather\":")
        // A missing weather snapshot is written as null.
        sb.appendWeatherObject(ctx?.weather, lang)
        sb.append(',')

        // ══ gauges: river gauge readings ══
        sb.append("\"gauges\":")
        sb.appendGaugesArray(ctx?.gauges ?: emptyList(), lang)
        sb.append(',')

        // ══ shelters: sanitized, deduplicated shelters ══
        sb.append("\"shelters\":")
        // The shelters were already sanitized above; display codes are assigned inside
        // appendSheltersArray.
        sb.appendSheltersArray(cleanShelters, lang)
        sb.append(',')

        // ══ pinnedPlaces: Place Watchlist ══
        sb.append("\"pinnedPlaces\":[")
        // Each pinned place carries its own weather, filtered alerts and gauges.
        snapshot.pinnedPlaces.forEachIndexed { i, pin ->
            if (i > 0) sb.append(',')
            sb.appendPinnedPlace(pin, lang)
        }
        sb.append("],")

        // ══ auth: Session Identity and Roles ══
        val authState = snapshot.authState
        // Any state other than Authenticated leaves auth null. Identity fields then become "", and
        // role and citizenStatus become "guest".
        val auth = (authState as? AuthState.Authenticated)
        sb.append("\"auth\":{")
        sb.append("\"authenticated\":").append(auth != null).append(',')
        sb.append("\"userId\":").appendJsonString(auth?.userId ?: "").append(',')
        sb.append("\"displayName\":").appendJsonString(auth?.displayName ?: "").append(',')
        sb.append("\"email\":").appendJsonString(auth?.email ?: "").append(',')
        sb.append("\"role\":").appendJsonString(auth?.role ?: "guest").append(',')
        sb.append("\"citizenStatus\":").appendJsonString(auth?.citizenStatus ?: "guest").append(',')
        sb.append("\"isGnVerified\":").append(auth?.isGnVerified == true).append(',')
        // The GN pcode prefers the session value, then the profile's home pcode, then "".
        sb.append("\"gnPcode\":").appendJsonString(auth?.gnPcode ?: snapshot.citizenProfile?.homeGnPcode ?: "").append(',')
        sb.append("\"maskedNic\":").appendJsonString(snapshot.citizenProfile?.nicNumberMasked ?: "").append(',')
        sb.append("\"phoneE164\":").appendJsonString(snapshot.citizenProfile?.phoneE164 ?: "").append(',')
        // With no citizen profile, the reputation score defaults to 50.
        sb.append("\"reputationScore\":").append(snapshot.citizenProfile?.reputationScore ?: 50).append(',')
        // The role flags come from AuthSessionManager and are given the full authState, not the
        // Authenticated cast.
        sb.append("\"hasFieldRole\":").append(AuthSessionManager.hasFieldRole(authState)).append(',')
        sb.append("\"hasMissionRole\":").append(AuthSessionManager.hasMissionRole(authState)).append(',')
        sb.append("\"hasGnOfficerRole\":").append(AuthSessionManager.hasGnOfficerRole(authState)).append(',')
        // canAccessOnboarding always equals the authenticated flag written above.
        sb.append("\"canAccessOnboarding\":").append(authState is AuthState.Authenticated)
        sb.append("},")

        // ══ aid: Verified Incidents, Requests, Pledges, and Household Profile ══
        // Merge: context list first, then snapshot items not yet in it
        val allVerifiedIncidents = LinkedHashMap<String, VerifiedIncidentItem>()
        (ctx?.verifiedIncidents.orEmpty()).forEach { allVerifiedIncidents[it.incidentId] = it }
        // Context incidents are inserted first. putIfAbsent keeps the context copy when an
        // incidentId repeats, and incidents found only in the snapshot follow in their own order,
        // because LinkedHashMap keeps insertion order.
        snapshot.verifiedIncidents.forEach { allVerifiedIncidents.putIfAbsent(it.incidentId, it) }
        sb.append("\"aid\":{")
        sb.append("\"verifiedIncidents\":[")
        allVerifiedIncidents.values.forEachIndexed { i, inc ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"incidentId\":").appendJsonString(inc.incidentId).append(',')
            sb.append("\"typeCode\":").appendJsonString(inc.typeCode).append(',')
            sb.append("\"categoryCode\":").appendJsonString(inc.categoryCode).append(',')
            sb.append("\"title\":").appendJsonString(inc.title).append(',')
            sb.append("\"severity\":").appendJsonString(inc.severity).append(',')
            sb.append("\"gnPcode\":").appendJsonString(inc.gnPcode).append(',')
            sb.append("\"verifiedAt\":").appendJsonString(inc.verifiedAt)
            sb.append('}')
        }
        sb.append("],")
        sb.append("\"requests\":[")
        // Only the first 20 requests are written, in list order; the rest are left out of the
        // JSON.
        snapshot.aidRequests.take(20).forEachIndexed { i, r ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"id\":").appendJsonString(r.id).append(',')
            sb.append("\"verifiedIncidentId\":").appendJsonString(r.verifiedIncidentId).append(',')
            sb.append("\"needCode\":").appendJsonString(r.needCode).append(',')
            sb.append("\"aidType\":").appendJsonString(r.aidType).append(',')
            sb.append("\"beneficiaryCount\":").append(r.beneficiaryCount).append(',')
            sb.append("\"urgency\":").appendJsonString(r.urgency).append(',')
            sb.append("\"gnDivision\":").appendJsonString(r.gnDivision).append(',')
            sb.append("\"status\":").appendJsonString(r.status).append(',')
            sb.append("\"notes\":").appendJsonString(r.notes)
            sb.append('}')
        }
        sb.append("],")
        sb.append("\"pledges\":[")
        // Pledges are capped the same way, at the first 15.
        snapshot.aidPledges.take(15).forEachIndexed { i, p ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"id\":").appendJsonString(p.id).append(',')
            sb.append("\"pledgeType\":").appendJsonString(p.pledgeType).append(',')
            sb.append("\"quantityOrCapacity\":").appendJsonString(p.quantityOrCapacity).append(',')
            sb.append("\"donorName\":").appendJsonString(p.donorName).append(',')
            sb.append("\"status\":").appendJsonString(p.status).append(',')
            sb.append("\"notes\":").appendJsonString(p.notes)
            sb.append('}')
        }
        sb.append("],")
        val h = snapshot.householdProfile
        sb.append("\"household\":{")
        // The household object is always written; its counts are copied as given.
        sb.append("\"totalMembers\":").append(h.totalMembers).append(',')
        sb.append("\"elderlyCount\":").append(h.elderlyCount).append(',')
        sb.append("\"infantCount\":").append(h.infantCount).append(',')
        sb.append("\"pregnantCount\":").append(h.pregnantCount).append(',')
        sb.append("\"disabledCount\":").append(h.disabledCount).append(',')
        sb.append("\"chronicMedicalNeeds\":").appendJsonString(h.chronicMedicalNeeds)
        // This closes household and aid together.
        sb.append("}},")

        // ══ history: cloud-synced tickets first, then outbox drafts, ══
        // deduplicated by reference id (cloud entries take precedence). ══
        sb.append("\"history\":[")
        // Cloud history comes from the sync manager's cache, not from the snapshot.
        val cloudSaved = lk.gov.dmc.sldms.mobile.CitizenProfileSyncManager.getCachedSubmissionHistory()
        val seen = HashSet<String>()
        // A first flag is used instead of the index because skipped duplicates would otherwise
        // leave a leading comma.
        var first = true
        // take(12) is applied before deduplication, so repeats among the first 12 shrink the cloud
        // part. The history holds at most 22 entries in total.
        for (item in cloudSaved.take(12)) {
            if (seen.add(item.submissionId)) {
                if (!first) sb.append(',')
                first = false
                sb.append('{')
                sb.append("\"id\":").appendJsonString(item.submissionId).append(',')
                sb.append("\"title\":").appendJsonString(lk.gov.dmc.sldms.mobile.CitizenProfileSyncManager.formatHistoryItemTitle(item, lang)).append(',')
                // Status falls back from verificationStatus to status to "SYNCED" when each is
                // blank.
                sb.append("\"status\":").appendJsonString(item.verificationStatus.ifBlank { item.status.ifBlank { "SYNCED" } }).append(',')
                sb.append("\"gnPcode\":").appendJsonString(item.gnPcode).append(',')
                sb.append("\"channel\":").appendJsonString("CLOUD").append(',')
                sb.append("\"createdAt\":").appendJsonString(item.createdAt)
                sb.append('}')
            }
        }
        for (draft in snapshot.outboxReports.take(10)) {
            // A draft is keyed by serverRef once it has one, otherwise by its local reportId. A
            // draft whose key matches a cloud submissionId is skipped, so the cloud entry wins.
            val ref = draft.serverRef ?: draft.reportId
            if (seen.add(ref)) {
                if (!first) sb.append(',')
                first = false
                sb.append('{')
                sb.append("\"id\":").appendJsonString(ref).append(',')
                sb.append("\"title\":").appendJsonString(CodebookHierarchy.formatIncidentHierarchy(draft.category, draft.situationCode, lang)).append(',')
                sb.append("\"status\":").appendJsonString(draft.verificationStatus.ifBlank { draft.deliveryStatusText }).append(',')
                sb.append("\"gnPcode\":").appendJsonString(draft.gnPcode).append(',')
                sb.append("\"channel\":").appendJsonString(draft.transportChannel).append(',')
                // For drafts, createdAt is the Unix timestamp rendered as text, while cloud
                // entries pass createdAt through as given.
                sb.append("\"createdAt\":").appendJsonString(draft.timestampUnix.toString())
                sb.append('}')
            }
        }
        sb.append("],")

        // ══ field: Officer Workspace (requires a field role) ══
        val isActuallyAuthorizedField = AuthSessionManager.hasFieldRole(authState)
        // Mission and GN-officer access both also require the field role. Without it, missions and
        // gnQueue stay [] and selectedMissionId is null.
        val isMissionsAuthorized = isActuallyAuthorizedField && AuthSessionManager.hasMissionRole(authState)
        val isOfficeAuthorized = isActuallyAuthorizedField && AuthSessionManager.hasGnOfficerRole(authState)

        sb.append("\"field\":{")
        sb.append("\"authorized\":").append(isActuallyAuthorizedField).append(',')
        // Authorized field users get their role upper-cased, or "OFFICER" when no authenticated
        // role is available; everyone else gets "UNAUTHORIZED".
        sb.append("\"effectiveRole\":").appendJsonString(if (isActuallyAuthorizedField) (auth?.role ?: "OFFICER").uppercase(Locale.US) else "UNAUTHORIZED").append(',')
        sb.append("\"statusBanner\":").appendJsonString(if (isActuallyAuthorizedField) FieldWorkspaceCoordinator.lastStatusBanner else "").append(',')
        sb.append("\"selectedMissionId\":").appendNullableString(if (isMissionsAuthorized) FieldWorkspaceCoordinator.selectedMissionId else null).append(',')
        sb.append("\"missions\":[")
        if (isMissionsAuthorized) {
            FieldWorkspaceCoordinator.liveMissions.forEachIndexed { i, m ->
                if (i > 0) sb.append(',')
                sb.append('{')
                sb.append("\"id\":").appendJsonString(m.id).append(',')
                sb.append("\"code\":").appendJsonString(m.code).append(',')
                sb.append("\"title\":").appendJsonString(m.title).append(',')
                sb.append("\"targetPlace\":").appendJsonString(m.targetPlace).append(',')
                sb.append("\"targetGNPcode\":").appendJsonString(m.targetGNPcode).append(',')
                sb.append("\"status\":").appendJsonString(m.status.name)
                sb.append('}')
            }
        }
        sb.append("],")
        sb.append("\"gnQueue\":[")
        if (isOfficeAuthorized) {
            FieldWorkspaceCoordinator.liveGnQueue.forEachIndexed { i, g ->
                if (i > 0) sb.append(',')
                sb.append('{')
                sb.append("\"citizenId\":").appendJsonString(g.citizenId).append(',')
                sb.append("\"fullName\":").appendJsonString(g.fullName).append(',')
                sb.append("\"nicNumberMasked\":").appendJsonString(g.nicNumberMasked).append(',')
                sb.append("\"residentialAddress\":").appendJsonString(g.residentialAddress).append(',')
                sb.append("\"gnDivisionCode\":").appendJsonString(g.gnDivisionCode).append(',')
                sb.append("\"priorityCode\":").appendJsonString(g.priorityCode).append(',')
                // The OCR score is written as a bare number with two decimals in US format.
                sb.append("\"ocrMatchScore\":").append(String.format(Locale.US, "%.2f", g.ocrMatchScore)).append(',')
                sb.append("\"status\":").appendJsonString(g.status)
                sb.append('}')
            }
        }
        // This closes gnQueue and the field object together.
        sb.append("]},")

        // ══ reportState: Draft composer runtime state ══
        sb.append("\"reportState\":{")
        // The count and the byte total come from the same list; an empty list gives 0 and 0.
        sb.append("\"attachedPhotosCount\":").append(snapshot.attachedPhotoSizesBytes.size).append(',')
        sb.append("\"attachedTotalBytes\":").append(snapshot.attachedPhotoSizesBytes.sum()).append(',')
        sb.append("\"retryProgressText\":").appendNullableString(snapshot.retryProgressText).append(',')
        sb.append("\"lastReportOutcome\":")
        sb.appendOutcome(snapshot.lastReportOutcome)
        sb.append(',')
        sb.append("\"lastAidOutcome\":")
        sb.appendOutcome(snapshot.lastAidOutcome)
        // reportState is the last key, so it closes without a comma before the root brace.
        sb.append('}')

        sb.append('}')
        return sb.toString()
    }

    /**
     * A null outcome is written as JSON null. channelUsed is written by enum name, messageId and
     * error stay null when absent, and statusText is always quoted.
     */
    private fun StringBuilder.appendOutcome(outcome: TransmissionResult?) {
        if (outcome == null) {
            append("null")
            return
        }
        append('{')
        append("\"success\":").append(outcome.success).append(',')
        append("\"channelUsed\":").appendJsonString(outcome.channelUsed.name).append(',')
        append("\"messageId\":").appendNullableString(outcome.messageId).append(',')
        append("\"statusText\":").appendJsonString(outcome.statusText).append(',')
        append("\"error\":").appendNullableString(outcome.error)
        append('}')
    }

    /**
     * Only the title is localized; severity, areas, issue time and hazard type are written as
     * stored.
     */
    private fun StringBuilder.appendAlertsArray(alerts: List<ActiveAlert>, lang: String) {
        append('[')
        alerts.forEachIndexed { i, a ->
            if (i > 0) append(',')
            append('{')
            append("\"id\":").appendJsonString(a.id).append(',')
            append("\"title\":").appendJsonString(localizeText(lang, a.titleEn, a.titleSi, a.titleTa)).append(',')
            append("\"severity\":").appendJsonString(a.severity).append(',')
            append("\"affectedAreas\":").appendJsonString(a.affectedAreas).append(',')
            append("\"issuedAt\":").appendJsonString(a.issuedAt).append(',')
            append("\"hazardType\":").appendJsonString(a.hazardType)
            append('}')
        }
        append(']')
    }

    private fun StringBuilder.appendWeatherObject(wx: WeatherSnapshot?, lang: String) {
        if (wx == null) {
            append("null")
            return
        }
        append('{')
        append("\"tempC\":").append(wx.tempC).append(',')
        // Absent optional readings get substitutes. Feels-like and gust fall back to temperature
        // and wind, cloud cover and solar radiation to 0, pressure to 1010, and weather code to 2.
        // Visibility, UV and current precipitation stay null instead.
        append("\"feelsLikeC\":").append(wx.feelsLikeC ?: wx.tempC).append(',')
        append("\"condition\":").appendJsonString(localizeText(lang, wx.conditionEn, wx.conditionSi, wx.conditionTa)).append(',')
        // The icon is derived by WeatherFormatters from the weather code, the day flag and current
        // precipitation.
        append("\"icon\":").appendJsonString(WeatherFormatters.wmoIcon(wx.weatherCode, wx.isDay, wx.precipCurrentMm)).append(',')
        append("\"windKmh\":").append(wx.windKmh).append(',')
        append("\"windGustKmh\":").append(wx.windGustKmh ?: wx.windKmh).append(',')
        append("\"windDir\":").appendJsonString(WeatherFormatters.compassDirection(wx.windDirectionDeg)).append(',')
        append("\"rain24hMm\":").append(wx.rain24hMm).append(',')
        append("\"precipCurrentMm\":").appendNullableDouble(wx.precipCurrentMm, 1).append(',')
        append("\"humidityPct\":").append(wx.humidityPct).append(',')
        append("\"cloudCoverPct\":").append(wx.cloudCoverPct ?: 0).append(',')
        append("\"uvIndex\":").appendNullableDouble(wx.uvIndex, 1).append(',')
        append("\"uvRisk\":").appendJsonString(WeatherFormatters.uvRiskLabel(wx.uvIndex)).append(',')
        append("\"pressureHpa\":").append(wx.pressureHpa ?: 1010).append(',')
        append("\"visibilityKm\":").appendNullableDouble(wx.visibilityKm, 1).append(',')
        append("\"solarRadiationWm2\":").append(wx.solarRadiationWm2 ?: 0).append(',')
        append("\"sunrise\":").appendJsonString(WeatherFormatters.formatSunTime(wx.sunrise)).append(',')
        append("\"sunset\":").appendJsonString(WeatherFormatters.formatSunTime(wx.sunset)).append(',')
        append("\"isDay\":").append(wx.isDay).append(',')
        append("\"weatherCode\":").append(wx.weatherCode ?: 2).append(',')
        append("\"source\":").appendJsonString(wx.source).append(',')
        
        // Nested hourly block up to 24 hours
        append("\"hourly\":[")
        // At most 24 hourly entries are written, in list order.
        wx.hourly.take(24).forEachIndexed { i, h ->
            if (i > 0) append(',')
            append('{')
            append("\"hourLabel\":").appendJsonString(h.hourLabel).append(',')
            append("\"icon\":").appendJsonString(h.icon).append(',')
            append("\"tempC\":").append(h.tempC).append(',')
            append("\"rainMm\":").appendNullableDouble(h.rainMm, 1).append(',')
            append("\"rainProbPct\":").append(h.rainProbPct).append(',')
            append("\"cloudCoverPct\":").append(h.cloudCoverPct).append(',')
            append("\"windKmh\":").append(h.windKmh).append(',')
            append("\"uvIndex\":").appendNullableDouble(h.uvIndex, 1)
            append('}')
        }
        append("],")

        // Nested daily block up to 7 days
        append("\"daily\":[")
        // At most 7 daily entries are written. Their condition uses conditionEn only, whatever
        // lang is.
        wx.daily.take(7).forEachIndexed { i, d ->
            if (i > 0) append(',')
            append('{')
            append("\"date\":").appendJsonString(d.date).append(',')
            append("\"dayLabel\":").appendJsonString(d.dayLabel).append(',')
            append("\"icon\":").appendJsonString(d.icon).append(',')
            append("\"condition\":").appendJsonString(d.conditionEn).append(',')
            append("\"tempMaxC\":").append(d.tempMaxC).append(',')
            append("\"tempMinC\":").append(d.tempMinC).append(',')
            append("\"rainSumMm\":").appendNullableDouble(d.rainSumMm, 1).append(',')
            append("\"rainProbPct\":").append(d.rainProbPct).append(',')
            append("\"cloudCoverPct\":").append(d.cloudCoverPct).append(',')
            append("\"uvIndexMax\":").appendNullableDouble(d.uvIndexMax, 1).append(',')
            append("\"windMaxKmh\":").append(d.windMaxKmh).append(',')
            append("\"windGustMaxKmh\":").append(d.windGustMaxKmh).append(',')
            append("\"windDir\":").appendJsonString(WeatherFormatters.compassDirection(d.windDirectionDeg)).append(',')
            append("\"sunrise\":").appendJsonString(WeatherFormatters.formatSunTime(d.sunrise)).append(',')
            append("\"sunset\":").appendJsonString(WeatherFormatters.formatSunTime(d.sunset))
            append('}')
        }
        append("]")
        append('}')
    }

    private fun StringBuilder.appendGaugesArray(gauges: List<RiverGaugeReading>, lang: String) {
        append('[')
        gauges.forEachIndexed { i, g ->
            if (i > 0) append(',')
            append('{')
            append("\"id\":").appendJsonString(g.id).append(',')
            // Only the gauge name is localized; river, trend and status are written as stored.
            append("\"name\":").appendJsonString(localizeText(lang, g.nameEn, g.nameSi, g.nameTa)).append(',')
            append("\"river\":").appendJsonString(g.river).append(',')
            append("\"currentLevelM\":").appendNullableDouble(g.currentLevelM, 2).append(',')
            append("\"alertLevelM\":").appendNullableDouble(g.alertLevelM, 2).append(',')
            append("\"minorFloodM\":").appendNullableDouble(g.minorFloodM, 2).append(',')
            append("\"majorFloodM\":").appendNullableDouble(g.majorFloodM, 2).append(',')
            append("\"trend\":").appendJsonString(g.trend).append(',')
            append("\"status\":").appendJsonString(g.status).append(',')
            append("\"lastUpdated\":").appendJsonString(g.lastUpdated).append(',')
            
            // Projection fields fall back: peak to the current level, trend to the current trend,
            // and basis to a fixed default text.
            append("\"projectedPeakM\":").appendNullableDouble(g.projectedPeakM ?: g.currentLevelM, 2).append(',')
            append("\"projectedTrend\":").appendJsonString(g.projectedTrend ?: g.trend).append(',')
            append("\"forecastBasis\":").appendJsonString(g.forecastBasis ?: "Copernicus GloFAS + Open-Meteo 72h basin rainfall + 6h gauge slope").append(',')
            
            // Nested 72-hour hourly series
            append("\"history72hM\":[")
            // Each series value is written with two decimals, and the series keeps the length it
            // was supplied with.
            g.history72hM.forEachIndexed { j, v ->
                if (j > 0) append(',')
                append(String.format(Locale.US, "%.2f", v))
            }
            append("],")

            append("\"forecast72hM\":[")
            g.forecast72hM.forEachIndexed { j, v ->
                if (j > 0) append(',')
                append(String.format(Locale.US, "%.2f", v))
            }
            append("],")

            // Nested daily window of past and forecast days
            append("\"dailyWindow\":[")
            g.dailyWindow.forEachIndexed { j, d ->
                if (j > 0) append(',')
                append('{')
                append("\"dayOffset\":").append(d.dayOffset).append(',')
                append("\"date\":").appendJsonString(d.date).append(',')
                append("\"label\":").appendJsonString(d.label).append(',')
                append("\"levelM\":").appendNullableDouble(d.levelM, 2).append(',')
                append("\"minM\":").appendNullableDouble(d.minM, 2).append(',')
                append("\"maxM\":").appendNullableDouble(d.maxM, 2).append(',')
                append("\"rainMm\":").appendNullableDouble(d.rainMm, 1).append(',')
                // A day without its own status takes the gauge's overall status.
                append("\"status\":").appendJsonString(d.status ?: g.status).append(',')
                append("\"isForecast\":").append(d.isForecast)
                append('}')
            }
            append("]")
            append('}')
        }
        append(']')
    }

    private fun StringBuilder.appendSheltersArray(shelters: List<CertifiedShelterItem>, lang: String) {
        // usedCodes is fresh for each call, so display codes are unique only within one shelters
        // array. Earlier shelters in the list claim raw codes first.
        val usedCodes = mutableSetOf<String>()
        append('[')
        shelters.forEachIndexed { i, s ->
            if (i > 0) append(',')
            
            // The raw code is shelterCode when non-blank, otherwise certificationCode. The
            // fallback index is i + 1, so a third shelter with an empty id becomes "SH-0003".
            val displayCode = deriveDisplayShelterCode(s.id, s.shelterCode?.takeIf { it.isNotBlank() } ?: s.certificationCode, usedCodes, i + 1)
            
            // elevationMsl is preferred over elevationM, and a zero or negative value becomes
            // null.
            val cleanElevMsl = (s.elevationMsl ?: s.elevationM)?.takeIf { it > 0.0 }
            // The ratio string becomes null when it is empty, ends in ":999", contains "1:999", or
            // is exactly "999".
            val cleanSphere = s.sphereToiletRatio?.trim()?.takeIf { it.isNotEmpty() && !it.endsWith(":999") && !it.contains("1:999") && it != "999" }
            
            append('{')
            append("\"id\":").appendJsonString(s.id).append(',')
            append("\"code\":").appendJsonString(displayCode).append(',')
            append("\"name\":").appendJsonString(localizeText(lang, s.nameEn, s.nameSi, s.nameTa)).append(',')
            append("\"district\":").appendJsonString(s.district).append(',')
            append("\"gnDivision\":").appendJsonString(s.gnDivision).append(',')
            append("\"latitude\":").appendNullableDouble(s.latitude, 5).append(',')
            append("\"longitude\":").appendNullableDouble(s.longitude, 5).append(',')
            append("\"distanceKm\":").appendNullableDouble(s.distanceKm, 1).append(',')
            // Missing capacity, occupancy, occupancy percentage and, further down, potable water
            // are written as -1.
            append("\"capacity\":").append(s.capacity ?: -1).append(',')
            append("\"currentOccupancy\":").append(s.currentOccupancy ?: -1).append(',')
            append("\"occupancyPct\":").append(s.occupancyPercentage ?: -1).append(',')
            append("\"isFull\":").append(s.isFull).append(',')
            append("\"routeStatus\":").appendNullableString(s.routeStatus).append(',')
            append("\"routeSafe\":").append(s.routeSafe).append(',')
            append("\"routeDistanceKm\":").appendNullableDouble(s.routeDistanceKm, 1).append(',')
            append("\"routeDurationMin\":").appendNullableDouble(s.routeDurationMin, 0).append(',')
            
            // Expanded insight items (elevation, sanitation, etc.)
            append("\"elevationMsl\":").appendNullableDouble(cleanElevMsl, 1).append(',')
            // A handM of zero or less is written as null.
            append("\"handM\":").appendNullableDouble(s.handM?.takeIf { it > 0.0 }, 1).append(',')
            append("\"higherGround\":").append(s.higherGround).append(',')
            append("\"sphereToiletRatio\":").appendNullableString(cleanSphere).append(',')
            append("\"potableWaterLiters\":").append(s.potableWaterLiters ?: -1).append(',')
            append("\"phiSanitationStatus\":").appendNullableString(s.phiSanitationStatus).append(',')
            append("\"medicalSupplyStatus\":").appendNullableString(s.medicalSupplyStatus).append(',')
            append("\"roadAccessClass\":").appendNullableString(s.roadAccessClass).append(',')
            append("\"rationsDaysRemaining\":").appendNullableDouble(s.rationsDaysRemaining, 1).append(',')
            append("\"contactPhone\":").appendNullableString(s.contactPhone).append(',')
            append("\"facilities\":[").apply {
                s.facilities.forEachIndexed { j, f ->
                    if (j > 0) append(',')
                    appendJsonString(f)
                }
            }.append("],")
            
            // Route geometry, capped at 64 points
            append("\"routeGeometry\":[").apply {
                // Only the first 64 route points are written, each as a two-element array of
                // five-decimal numbers in first, second order.
                s.routeGeometry.take(64).forEachIndexed { j, pt ->
                    if (j > 0) append(',')
                    append('[')
                    append(String.format(Locale.US, "%.5f", pt.first)).append(',')
                    append(String.format(Locale.US, "%.5f", pt.second))
                    append(']')
                }
            }.append(']')
            append('}')
        }
        append(']')
    }

    private fun StringBuilder.appendPinnedPlace(pin: PinnedPlaceItem, lang: String) {
        // A pin's alerts pass the same demo and actionability filter as the main alerts.
        val pinAlerts = filterActionableAlerts(pin.context?.alerts ?: emptyList())
        // Resolve coordinates for place-watch weather / alert binding.
        // A pinned place may be saved without exact coordinates; in that case
        // fall back to the GN division centroid from the geo-unit registry.
        val fallbackUnit = if (pin.latitude == null || pin.latitude == 0.0 || pin.longitude == null || pin.longitude == 0.0) {
            // The geo-unit lookup runs only when the pin's own coordinates are missing or zero and
            // the context place latitude is also missing or zero; otherwise fallbackUnit stays
            // null.
            val pinnedLat = pin.context?.place?.latitude
            if (pinnedLat != null && pinnedLat != 0.0) {
                null
            } else {
                GeoUnitsRepository.findGnByPcode(pin.gnPcode)
            }
        } else {
            null
        }
        // Each coordinate tries the pin, then the context place, then the GN unit, with zero
        // treated as absent in the first two steps. For example, a pin latitude of 0.0 and a
        // context latitude of 7.2 give 7.2; when both are absent, the unit's latitude is used, or
        // null if no unit matches the pcode.
        val resolvedLat = pin.latitude?.takeIf { it != 0.0 }
            ?: pin.context?.place?.latitude?.takeIf { it != 0.0 }
            ?: fallbackUnit?.latitude
        val resolvedLon = pin.longitude?.takeIf { it != 0.0 }
            ?: pin.context?.place?.longitude?.takeIf { it != 0.0 }
            ?: fallbackUnit?.longitude
        append('{')
        append("\"id\":").appendJsonString(pin.id).append(',')
        append("\"label\":").appendJsonString(pin.label).append(',')
        append("\"gnPcode\":").appendJsonString(pin.gnPcode).append(',')
        append("\"gnDivision\":").appendJsonString(pin.gnDivision).append(',')
        append("\"dsDivision\":").appendJsonString(pin.dsDivision).append(',')
        append("\"district\":").appendJsonString(pin.district).append(',')
        append("\"latitude\":").appendNullableDouble(resolvedLat, 5).append(',')
        append("\"longitude\":").appendNullableDouble(resolvedLon, 5).append(',')
        append("\"weather\":")
        appendWeatherObject(pin.context?.weather, lang)
        append(',')
        append("\"alerts\":")
        appendAlertsArray(pinAlerts, lang)
        append(',')
        append("\"gauges\":")
        appendGaugesArray(pin.context?.gauges ?: emptyList(), lang)
        append('}')
    }

    /**
     * Serializes a list of [GeoUnit] rows into a lightweight JSON array for WebView search.
     */
    fun serializeGeoUnitsJson(units: List<GeoUnit>): String {
        // The capacity is only an estimate of about 96 chars per unit; StringBuilder grows past it
        // as needed.
        val sb = StringBuilder(units.size * 96 + 16)
        sb.append('[')
        units.forEachIndexed { i, u ->
            if (i > 0) sb.append(',')
            sb.append('{')
            // Text fields are written as given, and null coordinates become null.
            sb.append("\"pcode\":").appendJsonString(u.pcode).append(',')
            sb.append("\"nameEn\":").appendJsonString(u.nameEn).append(',')
            sb.append("\"level\":").appendJsonString(u.level).append(',')
            sb.append("\"parentPcode\":").appendJsonString(u.parentPcode).append(',')
            sb.append("\"latitude\":").appendNullableDouble(u.latitude, 5).append(',')
            sb.append("\"longitude\":").appendNullableDouble(u.longitude, 5)
            sb.append('}')
        }
        sb.append(']')
        return sb.toString()
    }

    /**
     * Serializes matched Grama Niladhari divisions with their Divisional Secretariat and
     * District context into a JSON array for search bar results.
     */
    fun serializeGnSearchJson(matches: List<Triple<GeoUnit, GeoUnit?, GeoUnit?>>): String {
        // The capacity is again only an estimate, at about 160 chars per match.
        val sb = StringBuilder(matches.size * 160 + 16)
        sb.append('[')
        // Each triple is destructured as GN, DS and district. A missing DS or district writes ""
        // for its pcode and name, while GN coordinates can still be null.
        matches.forEachIndexed { i, (gn, ds, dist) ->
            if (i > 0) sb.append(',')
            sb.append('{')
            sb.append("\"gnPcode\":").appendJsonString(gn.pcode).append(',')
            sb.append("\"gnName\":").appendJsonString(gn.nameEn).append(',')
            sb.append("\"dsPcode\":").appendJsonString(ds?.pcode ?: "").append(',')
            sb.append("\"dsName\":").appendJsonString(ds?.nameEn ?: "").append(',')
            sb.append("\"districtPcode\":").appendJsonString(dist?.pcode ?: "").append(',')
            sb.append("\"districtName\":").appendJsonString(dist?.nameEn ?: "").append(',')
            sb.append("\"latitude\":").appendNullableDouble(gn.latitude, 5).append(',')
            sb.append("\"longitude\":").appendNullableDouble(gn.longitude, 5)
            sb.append('}')
        }
        sb.append(']')
        return sb.toString()
    }

}
