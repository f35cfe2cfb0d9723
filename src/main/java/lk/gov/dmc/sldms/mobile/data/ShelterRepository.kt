/*
 * Keeps an in-memory list of certified shelters, answers distance queries against it, and caches
 * it in SharedPreferences as delimited text. Every incoming list passes isEligibleCertifiedShelter
 * and then deduplicateCertified before it replaces the shared list. Every read and write of that
 * list locks on the list itself, and queries work on copies. Online syncs always replace the list,
 * while offline updates replace it only with a non-empty result. loadFromPreferences fills the
 * list only when it is empty, and it depends on saveToPreferences writing fields in the same
 * positions.
 */
package lk.gov.dmc.sldms.mobile.data

import android.content.Context
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import lk.gov.dmc.sldms.mobile.PublicContextManager

class ShelterRepository {
    /**
     * Shared mutable state: every access synchronizes on this list, and callers only ever receive
     * copies.
     */
    private val shelters = mutableListOf<CertifiedShelterItem>()

    /**
     * An item must pass every check. Note that a status that trims to "" is not null and is
     * rejected, while a structural safety value that trims to "" passes.
     */
    private fun isEligibleCertifiedShelter(item: CertifiedShelterItem): Boolean {
        if (!item.dmcCertified) return false
        if (item.id.trim().isEmpty() || item.id.trim().startsWith("osm-", ignoreCase = true)) return false
        if (item.nameEn.isBlank() || PublicContextManager.isDemoLabel(item.nameEn)) return false
        if (item.contactPhone?.trim() == "117") return false
        val vs = item.verificationStatus?.trim()
        if (vs != null && vs != "DMC_CERTIFIED") return false
        val ss = item.structuralSafety?.trim()
        if (!ss.isNullOrEmpty() && ss != "PASSED") return false
        return true
    }

    /**
     * Runs two passes. The first merges items by trimmed, lower-cased id and keeps first-seen
     * order. The second merges items with the same normalized name whose latitude and longitude
     * each differ by less than 0.0015 degrees (about 167 m of latitude).
     */
    internal fun deduplicateCertified(items: List<CertifiedShelterItem>): List<CertifiedShelterItem> {
        val byId = linkedMapOf<String, CertifiedShelterItem>()
        for (item in items) {
            val idKey = item.id.trim().lowercase(Locale.US)
            val existing = byId[idKey]
            // A repeated id only replaces the earlier entry when it has occupants and the earlier one has none.
            if (existing != null) {
                // For example, " A1" with occupancy 0 followed by "a1" with occupancy 12 share the
                // key "a1", and the second replaces the first. A negative or non-zero earlier
                // occupancy blocks replacement.
                if ((item.currentOccupancy ?: 0) <= 0) continue
                if ((existing.currentOccupancy ?: 0) != 0) continue
            }
            // Re-putting an existing key in a LinkedHashMap keeps that key's original position, so
            // a replacement stays where the first occurrence was.
            byId[idKey] = item
        }
        val result = mutableListOf<CertifiedShelterItem>()
        for (candidate in byId.values) {
            // Collapses runs of whitespace, so "Town  Hall " and "town hall" compare equal.
            val normName = candidate.nameEn.trim().lowercase(Locale.US).replace(Regex("\\s+"), " ")
            val dupIdx = result.indexOfFirst { seen ->
                val seenName = seen.nameEn.trim().lowercase(Locale.US).replace(Regex("\\s+"), " ")
                seenName == normName &&
                    abs(seen.latitude - candidate.latitude) < 0.0015 &&
                    abs(seen.longitude - candidate.longitude) < 0.0015
            }
            if (dupIdx < 0) {
                result.add(candidate)
            } else {
                val prev = result[dupIdx]
                // A later match wins on higher occupancy or on having a shelter code the earlier
                // one lacks. For example, prev has occupancy 5 and no code, and candidate has
                // occupancy 3 with a code: the candidate replaces prev in the same slot.
                val candidateRicher = (candidate.currentOccupancy ?: 0) > (prev.currentOccupancy ?: 0) ||
                    (!candidate.shelterCode.isNullOrBlank() && prev.shelterCode.isNullOrBlank())
                if (candidateRicher) result[dupIdx] = candidate
            }
        }
        return result
    }

    /**
     * Replaces the list even when nothing survives filtering, and writes nothing to preferences.
     */
    fun setShelters(newList: List<CertifiedShelterItem>) {
        synchronized(shelters) {
            val certified = deduplicateCertified(newList.filter { isEligibleCertifiedShelter(it) })
            shelters.clear()
            shelters.addAll(certified)
        }
    }

    /**
     * When online, an empty result still clears the list and also removes the cached key, so a
     * later load restores nothing. When offline, the raw filtered result goes to
     * updateSheltersPreservingOffline, which filters and deduplicates it again.
     */
    fun syncAuthoritativeShelters(newList: List<CertifiedShelterItem>, isOffline: Boolean, context: Context? = null) {
        val certified = deduplicateCertified(newList.filter { isEligibleCertifiedShelter(it) })
        if (!isOffline) {
            synchronized(shelters) {
                shelters.clear()
                shelters.addAll(certified)
            }
            if (context != null) {
                if (certified.isEmpty()) context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_SHELTERS_RAW).apply()
                else saveToPreferences(context)
            }
        } else {
            updateSheltersPreservingOffline(certified, context)
        }
    }

    fun updateSheltersPreservingOffline(newList: List<CertifiedShelterItem>, context: Context? = null) {
        val certified = deduplicateCertified(newList.filter { isEligibleCertifiedShelter(it) })
        // An empty result leaves both the current list and the cache untouched, so an empty
        // offline response never wipes known shelters.
        if (certified.isNotEmpty()) {
            synchronized(shelters) {
                shelters.clear()
                shelters.addAll(certified)
            }
            if (context != null) saveToPreferences(context)
        }
    }

    fun getAllShelters(): List<CertifiedShelterItem> = synchronized(shelters) { shelters.toList() }

    fun clear() { synchronized(shelters) { shelters.clear() } }

    /**
     * Uses a fixed box of latitude 5.5–10.0 and longitude 79.5–82.0. A query point outside it
     * returns the whole list unsorted, with distances left as stored. Shelters outside the box are
     * dropped, and the rest are kept within maxRadiusKm and sorted nearest first.
     */
    fun getNearbySheltersWithinRadius(lat: Double, lon: Double, maxRadiusKm: Double = 25.0): List<CertifiedShelterItem> {
        val list = synchronized(shelters) { shelters.toList() }
        if (lat !in 5.5..10.0 || lon !in 79.5..82.0) return list
        return list.mapNotNull { shelter ->
            if (shelter.latitude !in 5.5..10.0 || shelter.longitude !in 79.5..82.0) return@mapNotNull null
            val dist = computeHaversineKm(lat, lon, shelter.latitude, shelter.longitude)
            if (dist <= maxRadiusKm) shelter.copy(distanceKm = dist) else null
        }.sortedBy { it.distanceKm }
    }

    /**
     * A zero coordinate on either side keeps the shelter's stored distanceKm instead of computing
     * one. Computed and stored distances are then sorted together before taking the first limit
     * entries.
     */
    fun getNearestShelters(lat: Double, lon: Double, limit: Int = 10): List<CertifiedShelterItem> {
        val list = synchronized(shelters) { shelters.toList() }
        return list.map { shelter ->
            val dist = if (lat == 0.0 || lon == 0.0 || shelter.latitude == 0.0 || shelter.longitude == 0.0) shelter.distanceKm
            else computeHaversineKm(lat, lon, shelter.latitude, shelter.longitude)
            shelter.copy(distanceKm = dist)
        }.sortedBy { it.distanceKm }.take(limit)
    }

    /**
     * Any exception is swallowed by runCatching. The return inside the inline lambda exits this
     * method, so an empty list never overwrites an older cached value.
     */
    fun saveToPreferences(context: Context) {
        runCatching {
            val snapshot = synchronized(shelters) { shelters.toList() }
            if (snapshot.isEmpty()) return
            // One shelter per line, fields separated by '|'; text fields are stripped of separators.
            val encoded = snapshot.joinToString("\n") { s ->
                fun clean(v: String?): String = (v ?: "").replace("|", " ").replace("\n", " ")
                "${clean(s.id)}|${clean(s.nameEn)}|${clean(s.district)}|${clean(s.gnDivision)}|${s.latitude}|${s.longitude}|${s.capacity ?: -1}|${s.currentOccupancy ?: -1}|${clean(s.contactPhone)}|${clean(s.certificationCode)}|${clean(s.routeStatus)}|${s.distanceKm}|${clean(s.verificationStatus)}|${clean(s.structuralSafety)}|${clean(s.sphereToiletRatio)}|${s.potableWaterLiters ?: -1}|${clean(s.facilities.joinToString(","))}|${s.elevationMsl ?: s.elevationM ?: ""}|${s.handM ?: ""}|${s.higherGround}|${clean(s.phiSanitationStatus)}|${clean(s.roadAccessClass)}|${s.waterBurnRateLpd ?: ""}|${s.rationsDaysRemaining ?: ""}|${clean(s.medicalSupplyStatus)}|${s.toiletsTotal ?: -1}|${s.septicBackflowSafe ?: ""}|${clean(s.shelterCode)}|${clean(s.shelterType)}|${s.elevationM ?: ""}"
            }
            // apply() commits to memory at once and writes to disk asynchronously.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SHELTERS_RAW, encoded).apply()
        }
    }

    fun loadFromPreferences(context: Context) {
        runCatching {
            val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SHELTERS_RAW, null) ?: return
            val restored = mutableListOf<CertifiedShelterItem>()
            var rawCount = 0
            // rawCount counts every non-blank line, including ones later skipped as too short or
            // ineligible.
            raw.split("\n").forEach { line ->
                if (line.isBlank()) return@forEach
                rawCount++
                val parts = line.split("|")
                if (parts.size < 12) return@forEach
                // The -1 sentinels become null here. Capacity must also be positive, so a stored 0
                // becomes null, while an occupancy of 0 is kept.
                val cap = parts[6].toIntOrNull()?.takeIf { it > 0 }
                val occ = parts[7].toIntOrNull()?.takeIf { it >= 0 }
                val vs = parts.getOrNull(12)?.takeIf { it.isNotBlank() }
                val ss = parts.getOrNull(13)?.takeIf { it.isNotBlank() }
                // Fields are read by position and must match the order written in
                // saveToPreferences. A line with only 12 fields has no verification status and
                // counts as certified. Otherwise an empty status also counts as certified, and any
                // other status must equal "DMC_CERTIFIED". Elevation
                // prefers field 29 and falls back to field 17.
                val item = CertifiedShelterItem(
                    parts[0],
                    parts[1],
                    parts[1],
                    parts[1],
                    parts[2],
                    parts[3],
                    parts[4].toDoubleOrNull() ?: 0.0,
                    parts[5].toDoubleOrNull() ?: 0.0,
                    cap,
                    occ,
                    parts[8].takeIf { it.isNotBlank() },
                    if (parts.size > 12) vs == null || vs == "DMC_CERTIFIED" else true,
                    parts[9],
                    parts[10].takeIf { it.isNotBlank() },
                    parts[11].toDoubleOrNull() ?: 0.0,
                    parts.getOrNull(14)?.takeIf { it.isNotBlank() },
                    parts.getOrNull(15)?.toIntOrNull()?.takeIf { it >= 0 },
                    parts.getOrNull(16)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
                    parts.getOrNull(29)?.toDoubleOrNull() ?: parts.getOrNull(17)?.toDoubleOrNull(),
                    parts.getOrNull(19)?.toBooleanStrictOrNull() ?: false,
                    verificationStatus = vs,
                    structuralSafety = ss,
                    shelterType = parts.getOrNull(28)?.takeIf { it.isNotBlank() },
                    shelterCode = parts.getOrNull(27)?.takeIf { it.isNotBlank() },
                    handM = parts.getOrNull(18)?.toDoubleOrNull(),
                    waterBurnRateLpd = parts.getOrNull(22)?.toDoubleOrNull(),
                    phiSanitationStatus = parts.getOrNull(20)?.takeIf { it.isNotBlank() },
                    roadAccessClass = parts.getOrNull(21)?.takeIf { it.isNotBlank() },
                    rationsDaysRemaining = parts.getOrNull(23)?.toDoubleOrNull(),
                    elevationMsl = parts.getOrNull(17)?.toDoubleOrNull(),
                    medicalSupplyStatus = parts.getOrNull(24)?.takeIf { it.isNotBlank() },
                    toiletsTotal = parts.getOrNull(25)?.toIntOrNull()?.takeIf { it >= 0 },
                    septicBackflowSafe = parts.getOrNull(26)?.toBooleanStrictOrNull()
                )
                // Restored items go through the same eligibility check as network data.
                if (isEligibleCertifiedShelter(item)) restored.add(item)
            }
            if (restored.isNotEmpty()) {
                synchronized(shelters) {
                    // Filling only an empty list keeps any list set before the cache was read.
                    if (shelters.isEmpty()) shelters.addAll(restored)
                }
                // If any line was dropped, the cache is rewritten from the current in-memory list,
                // which may be an earlier list rather than the restored one. Either way, dropped
                // lines are not read again.
                if (restored.size < rawCount) saveToPreferences(context)
            } else {
                // No usable line remains, so the stale key is removed.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_SHELTERS_RAW).apply()
            }
        }
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. For example, one degree of
     * latitude at the same longitude gives 6371 × π/180 ≈ 111.2 km.
     */
    private fun computeHaversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }

    companion object {
        private const val PREFS_NAME = "sldms_shelters_offline_prefs"
        private const val KEY_SHELTERS_RAW = "certified_shelters_v3"
    }
}
