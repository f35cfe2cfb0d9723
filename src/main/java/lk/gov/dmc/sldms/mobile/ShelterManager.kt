/*
 * Keeps an in-memory registry of certified shelters, a local log of family check-ins and a queue
 * of sync operations, all shared by every caller of this singleton. Bootstrap JSON or loadShelters
 * fills the shelter list. Check-in and check-out each record the family change, queue a CHECK_IN
 * or CHECK_OUT op and adjust the matching shelter's occupancy straight away. syncPendingOperations
 * counts queued ops against the set of client op ids already seen, without emptying the queue.
 * Search, masking, nearest-shelter ranking by haversine distance and the occupancy alert level all
 * read this shared state.
 */
package lk.gov.dmc.sldms.mobile

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object ShelterManager {
    /**
     * Replaced wholesale by loadShelters, merged by updateFromBootstrap, and its occupancy values
     * are changed in place by check-in and check-out.
     */
    val SHELTERS = mutableListOf<Shelter>()
    private val localCheckins = mutableListOf<ShelterCheckin>()
    /**
     * Only ever appended to here and emptied only by clearOperations, so every op stays queued
     * after a sync.
     */
    private val pendingSyncOps = mutableListOf<ShelterSyncOp>()
    /**
     * Holds each client op id that a sync has counted as applied, so a later sync reports that id
     * as a duplicate.
     */
    private val processedClientOpIds = mutableSetOf<String>()

    /**
     * Also empties SHELTERS, so shelters must be loaded again before occupancy updates or
     * nearest-shelter queries find anything.
     */
    fun clearOperations() {
        localCheckins.clear()
        pendingSyncOps.clear()
        processedClientOpIds.clear()
        SHELTERS.clear()
    }

    fun enqueueOfflineCheckin(
        shelterId: String,
        familyHeadName: String,
        familyHeadNic: String,
        phoneNumber: String,
        membersCount: Int,
        specialNeeds: String = "",
        clientOpId: String = "op-${abs((familyHeadName + System.currentTimeMillis()).hashCode())}",
        relayToSwarmAsync: Boolean = false
    ): ShelterCheckin {
        // The id is a hash of the name plus clientOpId, so two calls with the same name and the
        // same explicit clientOpId produce records with the same id.
        val id = "chk-${abs((familyHeadName + clientOpId).hashCode())}"
        // membersCount is raised to at least 1, so 0 or -3 is stored as 1, and the shelter's
        // occupancy grows by that stored value.
        val checkin = ShelterCheckin(
            id = id,
            shelterId = shelterId,
            clientOpId = clientOpId,
            familyHeadName = familyHeadName,
            familyHeadNic = familyHeadNic,
            phoneNumber = phoneNumber,
            membersCount = membersCount.coerceAtLeast(1),
            specialNeeds = specialNeeds
        )
        localCheckins.add(checkin)
        
        // Enqueue operation for sync
        pendingSyncOps.add(
            ShelterSyncOp(
                clientOpId = clientOpId,
                opType = "CHECK_IN",
                shelterId = shelterId,
                checkin = checkin
            )
        )
        
        // Update shelter occupancy immediately
        SHELTERS.find { it.id == shelterId }?.let { shelter ->
            shelter.currentOccupancy += checkin.membersCount
        }

        // The relay payload is built by hand from escaped strings and carries only ids, name,
        // member count and status, leaving out NIC, phone and special needs.
        if (relayToSwarmAsync) {
            // Dispatch the check-in report to SwarmNodeRouter for asynchronous relay
            val payload = "{\"id\":\"${jsonEscape(checkin.id)}\",\"shelterId\":\"${jsonEscape(checkin.shelterId)}\",\"clientOpId\":\"${jsonEscape(checkin.clientOpId)}\",\"familyHeadName\":\"${jsonEscape(checkin.familyHeadName)}\",\"membersCount\":${checkin.membersCount},\"status\":\"${jsonEscape(checkin.status)}\"}"
            // The clientOpId is passed along with the payload, so the relay and the local queue
            // share the same operation id.
            lk.gov.dmc.sldms.mobile.SwarmNodeRouter.submitToSwarmAsync("shelter_checkin", payload, checkin.clientOpId)
        }
        
        return checkin
    }

    /** Escapes a value for embedding inside a JSON string literal. */
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")

    fun isVerifiedDmcShelter(
        nameEn: String,
        district: String,
        dmcCertifiedFlag: Boolean,
        contactPhone: String,
        verificationStatus: String? = null,
        structuralSafety: String? = null
    ): Boolean {
        // Only DMC-certified shelters pass.
        if (!dmcCertifiedFlag) return false
        // A status that trims to an empty string still counts as present: an empty
        // verificationStatus fails the DMC_CERTIFIED test, while an empty structuralSafety is
        // ignored.
        val ss = structuralSafety?.trim()
        val vs = verificationStatus?.trim()
        if (vs != null && vs != "DMC_CERTIFIED") return false
        if (!ss.isNullOrEmpty() && ss != "PASSED") return false
        // Exclude demo labels and placeholder rows.
        if (nameEn.isBlank() || PublicContextManager.isDemoLabel(nameEn)) return false
        // A contact phone of exactly 117 after trimming is treated as a placeholder row and
        // rejected.
        if (contactPhone.trim() == "117") return false
        return true
    }

    /** Merge or append DMC-certified evacuation centres from bootstrap JSON. */
    fun updateFromBootstrap(rawJson: String) {
        // If the text does not parse or its root is not an object, the method returns without
        // touching SHELTERS.
        val root = runCatching { JsonAst.JsonParser.parse(rawJson).asObject() }.getOrNull() ?: return
        // Three array locations are tried in order. If none exists, nothing changes; otherwise
        // stored rows are first rechecked without structural safety, so only the flag, status,
        // name and phone can remove them.
        val arr = root.getArray("shelters")
            ?: root.getArray("shelters_certified")
            ?: root.getObject("shelters")?.getArray("items")
            ?: return

        // Drop prior rows that no longer pass certification.
        SHELTERS.removeAll { s ->
            !isVerifiedDmcShelter(s.nameEn, s.district, s.dmcCertified, s.contactPhone, s.verificationStatus)
        }

        for (item in arr) {
            val s = item.asObject() ?: continue

            val sId = (s.getString("shelter_id") ?: s.getString("id"))?.trim().orEmpty()
            // Rows with a missing id or an id starting with osm- in any letter case are skipped.
            if (sId.isEmpty() || sId.startsWith("osm-", ignoreCase = true)) continue

            val nameEn = (s.getString("name_en") ?: s.getString("name"))?.trim().orEmpty()
            if (nameEn.isEmpty()) continue

            val verificationStatus = s.getString("verification_status")?.trim()?.takeIf { it.isNotEmpty() }
            val structuralSafety = s.getString("structural_safety")?.trim()?.takeIf { it.isNotEmpty() }
            val certStage = s.getString("certification_stage")?.trim()?.takeIf { it.isNotEmpty() }
            // A certification_stage that is present must be exactly DMC_CERTIFIED. Without one,
            // acceptance rests on verification_status alone.
            if (certStage != null && certStage != "DMC_CERTIFIED") continue
            // The flag is true only when verification_status is exactly DMC_CERTIFIED, so a row
            // with no verification_status always fails the check below.
            val dmcCertified = verificationStatus == "DMC_CERTIFIED"
            val contactPhone = (s.getString("contact_phone") ?: s.getString("contactPhone") ?: s.getString("phone"))?.trim().orEmpty()
            val district = (s.getString("district") ?: s.getString("district_pcode"))?.trim().orEmpty()
            if (!isVerifiedDmcShelter(nameEn, district, dmcCertified, contactPhone, verificationStatus, structuralSafety)) {
                continue
            }

            // A row matching an existing id updates only occupancy and open status. Name,
            // coordinates and capacity keep their first loaded values.
            val existing = SHELTERS.find { it.id == sId }
            val occupancy = s.getInt("current_occupancy") ?: s.getInt("currentOccupancy") ?: s.getInt("occupancy")
            val openStatus = (s.getString("open_status") ?: s.getString("openStatus") ?: s.getString("status"))?.trim()?.takeIf { it.isNotEmpty() }

            // New rows need both latitude and longitude (or lat and lon). If either is missing,
            // continue skips the row.
            if (existing != null) {
                occupancy?.let { existing.currentOccupancy = it }
                openStatus?.let { existing.openStatus = it }
            } else {
                // Mandatory fields for adding a new shelter
                val lat = s.getDouble("latitude") ?: s.getDouble("lat") ?: continue
                val lon = s.getDouble("longitude") ?: s.getDouble("lon") ?: continue
                
                // name_si and name_ta fall back to nameEn when absent or blank.
                val nameSi = s.getString("name_si")?.trim()?.takeIf { it.isNotEmpty() } ?: nameEn
                val nameTa = s.getString("name_ta")?.trim()?.takeIf { it.isNotEmpty() } ?: nameEn
                val gn = (s.getString("gn_division") ?: s.getString("gnDivision") ?: s.getString("gn_pcode"))?.trim().orEmpty()
                // A missing capacity becomes 0, which computeAlertLevel handles as a special case.
                val capacity = s.getInt("capacity") ?: 0
                val currentOccupancy = occupancy ?: 0
                val openStatusValue = openStatus ?: ""
                val facilities = PublicContextManager.parseFacilitiesList(s)

                SHELTERS.add(
                    Shelter(
                        id = sId,
                        nameEn = nameEn,
                        nameSi = nameSi,
                        nameTa = nameTa,
                        district = district,
                        gnDivision = gn,
                        latitude = lat,
                        longitude = lon,
                        capacity = capacity,
                        currentOccupancy = currentOccupancy,
                        contactPhone = contactPhone,
                        openStatus = openStatusValue,
                        facilities = facilities,
                        dmcCertified = true,
                        certificationCode = (s.getString("shelter_code") ?: s.getString("certification_code"))?.trim().orEmpty(),
                        elevationMsl = s.getDouble("elevation_m_msl") ?: s.getDouble("elevation_m"),
                        handM = s.getDouble("hand_m"),
                        sphereToiletRatio = PublicContextManager.parseSphereToiletRatio(s),
                        potableWaterLiters = s.getInt("potable_water_liters"),
                        routeStatus = s.getString("route_status")?.trim()?.takeIf { it.isNotEmpty() },
                        phiSanitationStatus = s.getString("phi_sanitation_status")?.trim()?.takeIf { it.isNotEmpty() },
                        verificationStatus = verificationStatus
                    )
                )
            }
        }
    }

    /**
     * The default clientOpId depends only on checkinId, so checking the same record out twice
     * yields the same op id.
     */
    fun enqueueOfflineCheckout(
        shelterId: String,
        checkinId: String,
        clientOpId: String = "op-out-$checkinId"
    ): Boolean {
        // Returns false for an unknown checkinId or a record that is not CHECKED_IN, and in that
        // case nothing is queued or changed.
        val checkin = localCheckins.find { it.id == checkinId } ?: return false
        if (checkin.status != "CHECKED_IN") return false

        // Occupancy is reduced on the shelter named by the shelterId argument, not the record's
        // own shelterId, and is floored at 0.
        checkin.status = "CHECKED_OUT"
        // Enqueue operation for sync
        pendingSyncOps.add(
            ShelterSyncOp(
                clientOpId = clientOpId,
                opType = "CHECK_OUT",
                shelterId = shelterId,
                checkinId = checkinId
            )
        )

        // Update shelter occupancy immediately
        SHELTERS.find { it.id == shelterId }?.let { shelter ->
            shelter.currentOccupancy = (shelter.currentOccupancy - checkin.membersCount).coerceAtLeast(0)
        }
        return true
    }

    /**
     * Marks pending operations as processed, skipping client operation ids already seen.
     */
    fun syncPendingOperations(): Pair<Int, Int> { // returns Pair(appliedCount, duplicatesCount)
        // With queued ids A, A and B, the first call returns (2, 1); a second call with no new ops
        // returns (0, 3), because the queue is never drained.
        var applied = 0
        var duplicates = 0
        for (op in pendingSyncOps) {
            if (processedClientOpIds.contains(op.clientOpId)) {
                duplicates++
            } else {
                processedClientOpIds.add(op.clientOpId)
                applied++
            }
        }
        return Pair(applied, duplicates)
    }

    /**
     * Mask check-in personal details for public or general shelter search view.
     */
    fun maskCheckinForPublic(c: ShelterCheckin): ShelterCheckin {
        // A NIC of "123456789V" becomes "1234******", keeping its length. Anything shorter than 4
        // characters becomes nine stars.
        val maskedNic = if (c.familyHeadNic.length >= 4) {
            val first4 = c.familyHeadNic.substring(0, 4)
            val remainingLength = (c.familyHeadNic.length - 4).coerceAtLeast(0)
            first4 + "*".repeat(remainingLength)
        } else {
            "*********"
        }
        
        // A phone of "0771234567" becomes "0771 ** *** **67". Anything shorter than 6 characters
        // becomes a fixed mask.
        val maskedPhone = if (c.phoneNumber.length >= 6) {
            val first4 = c.phoneNumber.substring(0, 4)
            val last2 = c.phoneNumber.takeLast(2)
            "$first4 ** *** **$last2"
        } else {
            "+94 ** *** ****"
        }
        
        // The returned copy always replaces specialNeeds with fixed text, whatever the original
        // value.
        return c.copy(
            familyHeadNic = maskedNic,
            phoneNumber = maskedPhone,
            specialNeeds = "[CONFIDENTIAL - MEDICAL OFFICER ONLY]"
        )
    }

    /**
     * Searches checked-in local records for a missing or displaced family member by name or NIC.
     */
    fun searchMissingPerson(nameQuery: String, nicQuery: String = ""): List<ShelterCheckin> {
        // Only CHECKED_IN records match. The NIC must be equal ignoring case, while names match
        // when either string contains the other, so the query "ab" matches "Xab Y" and the query
        // "P Q R" matches a stored "Q".
        val qName = nameQuery.trim().lowercase()
        val qNic = nicQuery.trim().uppercase()
        return localCheckins.filter { c ->
            c.status == "CHECKED_IN" && (
                (qNic.isNotEmpty() && c.familyHeadNic.uppercase() == qNic) ||
                (qName.isNotEmpty() && (c.familyHeadName.lowercase().contains(qName) || qName.contains(c.familyHeadName.lowercase())))
            )
        }
    }

    /**
     * Replace the local shelters list.
     */
    fun loadShelters(list: List<Shelter>) {
        // The list is emptied and refilled with the given Shelter objects, so later occupancy
        // changes affect those same objects.
        SHELTERS.clear()
        SHELTERS.addAll(list)
    }

    /**
     * Returns the nearest shelters with their Haversine distance in kilometres, closest first.
     */
    fun getNearestShelters(userLat: Double, userLon: Double, limit: Int = 5): List<Pair<Shelter, Double>> {
        // Every shelter is measured and sorted. A limit above the count returns all of them, and a
        // negative limit makes take throw.
        return SHELTERS.map { shelter ->
            val dist = computeDistanceKm(userLat, userLon, shelter.latitude, shelter.longitude)
            shelter to dist
        }.sortedBy { it.second }.take(limit)
    }

    fun computeDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine great-circle distance on a sphere of radius 6371 km. Points one degree of
        // latitude apart give about 111.19 km.
        val r = 6371.0 // Earth radius in Km
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // c is the central angle in radians. For dLat of 0.017453 rad, a is about 7.615e-5 and c
        // is about 0.017453.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    fun computeAlertLevel(occupancy: Int, capacity: Int): String {
        // With capacity 0 or less, any occupants count as critical and none gives NONE, which also
        // avoids dividing by zero.
        if (capacity <= 0) return if (occupancy > 0) "RED_CRITICAL_OVER_CAPACITY" else "NONE"
        val ratio = occupancy.toDouble() / capacity
        // With capacity 100, occupancy 84 gives NONE, 85 gives the amber warning, and 100 or more
        // gives red critical.
        return when {
            ratio >= 1.0 -> "RED_CRITICAL_OVER_CAPACITY"
            ratio >= 0.85 -> "AMBER_OVER_CAPACITY_WARNING"
            else -> "NONE"
        }
    }
}
