package lk.gov.dmc.sldms.mobile

import java.util.Locale

object MissionExecutionManager {

    private const val PREFS_NAME = "sldms_missions_prefs"

    /**
     * Keyed by mission id; a null map makes every lookup return null, which the callers turn into
     * "not found" or an early null return.
     */
    @Volatile var inMemoryMissions: MutableMap<String, MissionEntity>? = null
    @Volatile var inMemoryCheckins: MutableList<MissionCheckinRecord>? = null
    @Volatile var inMemorySituationUpdates: MutableList<MissionSituationUpdateRecord>? = null
    @Volatile var inMemoryHandovers: MutableList<MissionHandoverRecord>? = null
    /**
     * Keyed by mission id, so each mission holds at most one manifest and saveManifest replaces
     * any earlier one.
     */
    @Volatile var inMemoryManifests: MutableMap<String, MissionManifest>? = null
    @Volatile var inMemorySMSOrders: MutableList<MissionSMSOrderRecord>? = null
    @Volatile var inMemoryAuditLog: MutableList<MissionAuditLogEntry>? = null
    @Volatile var transmittedGatewayFrames: MutableList<Pair<String, String>> = mutableListOf()
    @Volatile var smsCounter: Long = 1L

    /**
     * Every backend call goes through this transport in dispatchMissionApiRequest, so swapping it
     * changes all HTTP traffic; resetStateForTesting puts the default back.
     */
    @Volatile
    var httpTransport: AuthHttpTransport = DefaultAuthHttpTransport

    /**
     * Trailing slashes are trimmed before a path is appended, so a base with or without a final
     * slash gives the same URL.
     */
    @Volatile
    var apiBaseUrl: String = "http://127.0.0.1:8080"

    /**
     * First choice for the SMS gateway; a blank value counts as unset and resolution falls through
     * to the relay numbers.
     */
    @Volatile
    var defaultGatewayNumber: String? = null

    /**
     * The Boolean result is read only by broadcastCodedOrder to mark an order delivered; the other
     * senders ignore it.
     */
    interface MissionSmsGatewayTransport {
        fun sendSmsFrame(gatewayNumber: String, frame: String): Boolean
    }

    @Volatile
    var smsGatewayTransport: MissionSmsGatewayTransport = DefaultMissionSmsGatewayTransport

    /**
     * Order of precedence: a non-blank defaultGatewayNumber, then the primary relay number, then
     * the first non-blank relay number in the public context. A null result means no frame is
     * sent, yet the callers still store the record with the SMS channel and frame.
     */
    private fun resolveActiveSwarmGatewayNumber(): String? {
        return defaultGatewayNumber?.takeIf { it.isNotBlank() }
            ?: RelayNumbersManager.getPrimaryRelayNumber(null)
            ?: PublicContextManager.currentContext?.relayNumbers?.firstOrNull { it.isNotBlank() }
    }

    /**
     * Only one session exists; a second startPositionSharing overwrites the mission id, start time
     * and battery of the first without stopping it.
     */
    @Volatile
    var isPositionSharingActive: Boolean = false
    
    @Volatile
    var activeTrackingMissionId: String? = null
    
    /**
     * Unix seconds, set by startPositionSharing and used by stopPositionSharing to work out the
     * duration.
     */
    @Volatile
    var trackingStartedAtUnix: Long = 0L

    @Volatile
    var trackingStoppedAtUnix: Long = 0L

    /**
     * Battery level at the start of sharing, kept in 0..100; the drain in the report is measured
     * from this value.
     */
    @Volatile
    var initialBatteryPercentage: Int = 100

    @Volatile
    var currentBatteryPercentage: Int = 100

    @Volatile
    var simulatedDrainPerHour: Double = 4.0

    /**
     * Replaces every collection with an empty one so the ?.add calls start recording, and restores
     * transports, gateway and tracking fields; apiBaseUrl and simulatedDrainPerHour keep whatever
     * values they had.
     */
    fun resetStateForTesting() {
        inMemoryMissions = mutableMapOf()
        inMemoryCheckins = mutableListOf()
        inMemorySituationUpdates = mutableListOf()
        inMemoryHandovers = mutableListOf()
        inMemoryManifests = mutableMapOf()
        inMemorySMSOrders = mutableListOf()
        inMemoryAuditLog = mutableListOf()
        transmittedGatewayFrames = mutableListOf()
        smsCounter = 1L
        httpTransport = DefaultAuthHttpTransport
        smsGatewayTransport = DefaultMissionSmsGatewayTransport
        defaultGatewayNumber = null
        isPositionSharingActive = false
        activeTrackingMissionId = null
        trackingStartedAtUnix = 0L
        trackingStoppedAtUnix = 0L
        initialBatteryPercentage = 100
        currentBatteryPercentage = 100
    }

    /**
     * Checks run top to bottom and the first match wins, so "ROLE_COMMANDER_NAVY" maps to
     * air_navy_commander because NAVY is tested before COMMANDER. "ROLE_ADMIN" gives national_eoc,
     * "ROLE_LEADER" gives divisional_secretary, and a null posting or an unmatched code gives
     * grama_niladhari.
     */
    private fun mapPostingToTabletopRole(posting: OfficerPosting?): String {
        val roleCode = posting?.roleCode?.uppercase(Locale.US) ?: ""
        return when {
            roleCode.contains("PILOT") || roleCode.contains("NAVY") || roleCode.contains("FORCES") -> "air_navy_commander"
            roleCode.contains("MEDIC") || roleCode.contains("DOCTOR") -> "medical_officer"
            roleCode.contains("VOLUNTEER") -> "volunteer"
            roleCode.contains("COMMANDER") || roleCode.contains("ADMIN") -> "national_eoc"
            roleCode.contains("LEADER") || roleCode.contains("DS") -> "divisional_secretary"
            else -> "grama_niladhari"
        }
    }

    /**
     * Any exception from building headers or from the transport is caught by runCatching and
     * turned into null, so callers must treat null as "no response"; some ignore the result and
     * only recordHandover and broadcastCodedOrder inspect the status code.
     */
    private fun dispatchMissionApiRequest(
        posting: OfficerPosting?,
        method: String,
        path: String,
        jsonBody: String,
    ): Pair<Int, String>? {
        return runCatching {
            val tabletopRole = mapPostingToTabletopRole(posting)
            // The role header comes from mapPostingToTabletopRole and the user id header falls
            // back to a fixed id when there is no posting.
            val headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
                "X-SLDMS-Tabletop-Role" to tabletopRole,
                "X-SLDMS-User-Id" to (posting?.id ?: "0198fb20-0000-7000-8000-000000000904"),
            )
            val fullUrl = apiBaseUrl.trimEnd('/') + path
            httpTransport.execute(
                method,
                fullUrl,
                headers,
                jsonBody,
                1500,
            )
        }.getOrNull()
    }

    /** Escape JSON string. */
    private fun escapeJson(value: String): String = JsonUtils.escapeJson(value)

    /**
     * Both failures are SecurityException; the Result-returning methods catch it and return it as
     * a failure, while the other callers let it propagate.
     */
    fun verifyOfficerPostingActive(posting: OfficerPosting?) {
        if (posting == null) {
            throw SecurityException("Access denied: No active officer posting linked to session.")
        }
        if (!posting.isActive()) {
            throw SecurityException("Access denied: Officer posting [${posting.id}] is expired or revoked.")
        }
    }

    /**
     * A role matches when it equals one of requiredRoles ignoring case; ROLE_ADMIN and clearance
     * L3-COMMAND pass too, but only inside the any over requiredRoles, so an empty role list
     * rejects everyone. One permission from the list is enough, and only L3-COMMAND skips the
     * permission check; ROLE_ADMIN does not.
     */
    fun verifyRoleAuthorized(posting: OfficerPosting?, requiredRoles: List<String>, requiredPermissions: List<String> = emptyList()) {
        verifyOfficerPostingActive(posting)
        // The verify call above has already thrown on null, so this only smart-casts posting to
        // non-null.
        posting!!
        val currentRole = posting.roleCode.uppercase(Locale.US)
        val hasRole = requiredRoles.any { currentRole == it.uppercase(Locale.US) || currentRole == "ROLE_ADMIN" || posting.clearanceLevel == "L3-COMMAND" }
        if (!hasRole) {
            throw SecurityException("Access denied: Role [$currentRole] unauthorized. Required: $requiredRoles")
        }
        if (requiredPermissions.isNotEmpty()) {
            val hasPerm = requiredPermissions.any { posting.permissions.contains(it) }
            if (!hasPerm && posting.clearanceLevel != "L3-COMMAND") {
                throw SecurityException("Access denied: Missing required permission in $requiredPermissions")
            }
        }
    }

    /**
     * NATIONAL scope and L3-COMMAND clearance allow every target. PROVINCE needs the district or
     * GN code to start with the scope id, DISTRICT needs either to contain it, and GN needs the
     * scope id to equal the GN code ignoring case; for example DISTRICT scope "D1" allows district
     * "D1-NORTH". Every other case throws.
     */
    fun verifyAreaScope(posting: OfficerPosting?, targetGNPcode: String, targetDistrict: String) {
        verifyOfficerPostingActive(posting)
        posting!!
        val scopeType = posting.scopeType.uppercase(Locale.US)
        val scopeId = posting.scopeId.uppercase(Locale.US)
        if (scopeType != "NATIONAL" && posting.clearanceLevel != "L3-COMMAND") {
            if (scopeType == "PROVINCE" && (targetDistrict.startsWith(scopeId, ignoreCase = true) || targetGNPcode.startsWith(scopeId, ignoreCase = true))) return
            if (scopeType == "DISTRICT" && (targetDistrict.contains(scopeId, ignoreCase = true) || targetGNPcode.contains(scopeId, ignoreCase = true))) return
            if (scopeType == "GN" && (scopeId.equals(targetGNPcode, ignoreCase = true) || scopeId == targetGNPcode)) return
            throw SecurityException("Access denied: Area scope mismatch. Posting scope [${scopeType}:${scopeId}] cannot access target [$targetDistrict / $targetGNPcode]")
        }
    }

    /**
     * The entry is dropped without error while inMemoryAuditLog is null.
     */
    fun recordAudit(missionId: String, actorId: String, actorRole: String, action: String, prev: String, next: String, details: String) {
        val entry = MissionAuditLogEntry(
            missionId = missionId,
            actorId = actorId,
            actorRole = actorRole,
            action = action,
            previousState = prev,
            newState = next,
            details = details,
        )
        inMemoryAuditLog?.add(entry)
    }

    // --- 1️⃣ Position Sharing & Battery Calculations ---

    fun startPositionSharing(missionId: String, startBatteryPct: Int): Boolean {
        // A mission id that is not in the store does not block sharing; only a known mission whose
        // status fails isTrackingPermitted throws.
        val mission = inMemoryMissions?.get(missionId)
        if (mission != null && !mission.status.isTrackingPermitted()) {
            throw IllegalStateException("Position sharing cannot start: Mission [${mission.code}] status is ${mission.status} (only permitted when DEPLOYED, ON_SCENE, or RETURNING)")
        }
        isPositionSharingActive = true
        activeTrackingMissionId = missionId
        trackingStartedAtUnix = System.currentTimeMillis() / 1000
        // Values outside 0..100 are clamped, so 120 is stored as 100 and -5 as 0.
        initialBatteryPercentage = startBatteryPct.coerceIn(0, 100)
        currentBatteryPercentage = initialBatteryPct()
        recordAudit(missionId, "system_tracker", "TELEMETRY", "START_POSITION_SHARING", "INACTIVE", "ACTIVE", "Position sharing started at battery $startBatteryPct%")
        return true
    }

    private fun initialBatteryPct(): Int = initialBatteryPercentage

    fun updateBatteryTelemetry(newBatteryPct: Int): Int {
        currentBatteryPercentage = newBatteryPct.coerceIn(0, 100)
        return currentBatteryPercentage
    }

    /**
     * The caller's missionId goes into the report and audit as given; the final level is the
     * passed value or, when null, the last telemetry value, clamped to 0..100.
     */
    fun stopPositionSharing(missionId: String, reason: String, finalBatteryPct: Int? = null): BatteryReport {
        val finalPct = (finalBatteryPct ?: currentBatteryPercentage).coerceIn(0, 100)
        currentBatteryPercentage = finalPct
        
        val nowUnix = System.currentTimeMillis() / 1000
        trackingStoppedAtUnix = nowUnix
        isPositionSharingActive = false
        
        // Coercing to at least one second keeps the hour count above zero for a stop in the same
        // second as the start.
        val duration = (nowUnix - trackingStartedAtUnix).coerceAtLeast(1)
        // A battery that rose during sharing, such as 60 to 70, reports zero drain rather than a
        // negative value.
        val drainPct = (initialBatteryPercentage - finalPct).coerceAtLeast(0)
        
        // Worked example: 2700 s is 0.75 h; draining from 80% to 70% is 10, so the rate is 13.333,
        // which the rounding below turns into 13.3 percent per hour.
        val hours = duration / 3600.0
        val drainRate = if (hours > 0) (drainPct / hours) else 0.0
        
        val report = BatteryReport(
            missionId,
            duration,
            initialBatteryPercentage,
            finalPct,
            drainPct,
            Math.round(drainRate * 10.0) / 10.0,
            reason
        )
        
        recordAudit(missionId, "system_tracker", "TELEMETRY", "STOP_POSITION_SHARING", "ACTIVE", "INACTIVE", "Stopped: $reason. Drained: $drainPct% ($initialBatteryPercentage% -> $finalPct%)")
        // Cleared after the audit entry is written, so the entry still sees the session;
        // onMissionStatusChanged relies on this id to decide whether to stop.
        activeTrackingMissionId = null
        
        return report
    }

    // --- 2️⃣ Mission Assignment & Callout Response ---

    fun onMissionStatusChanged(missionId: String, newStatus: MissionExecutionStatus, posting: OfficerPosting?): BatteryReport? {
        // An unknown mission returns null before authorization, so the role check only runs for
        // missions that exist.
        val mission = inMemoryMissions?.get(missionId) ?: return null
        // An unauthorized posting throws SecurityException straight to the caller; this method
        // does not wrap it in a Result.
        verifyRoleAuthorized(posting, listOf("ROLE_LEADER", "ROLE_COMMANDER", "ROLE_POLICE", "ROLE_NAVY", "ROLE_ADMIN"))
        
        val prevStatus = mission.status
        mission.status = newStatus
        
        recordAudit(missionId, posting?.id ?: "unknown", posting?.roleCode ?: "OFFICER", "TRANSITION_MISSION_STATUS", prevStatus.name, newStatus.name, "Mission status shifted to ${newStatus.name}")
        
        // 🔋 Automatically stop location sharing & generate report if ended
        if ((newStatus == MissionExecutionStatus.COMPLETED || newStatus == MissionExecutionStatus.ABORTED) && isPositionSharingActive && activeTrackingMissionId == missionId) {
            return stopPositionSharing(missionId, "Mission automatically ended (${newStatus.name})")
        }
        return null
    }

    fun respondToCallout(posting: OfficerPosting?, missionId: String, accept: Boolean, reason: String? = null): Result<MissionCallout> {
        return try {
            verifyOfficerPostingActive(posting)
            posting!!
            val mission = inMemoryMissions?.get(missionId) ?: throw IllegalArgumentException("Mission [$missionId] not found")
            // Takes the first callout in this mission's list whose missionId matches; its status
            // is overwritten whatever it was before, so a second response replaces the first.
            val callout = mission.callouts.find { it.missionId == missionId } ?: throw IllegalArgumentException("No callout registered for mission [$missionId]")
            
            val prevStatus = callout.status
            callout.status = if (accept) "ACCEPTED" else "DECLINED"
            callout.responseReason = reason
            callout.respondedAtUnix = System.currentTimeMillis() / 1000
            
            recordAudit(missionId, posting.id, posting.roleCode, if (accept) "ACCEPT_CALLOUT" else "DECLINE_CALLOUT", prevStatus, callout.status, "Member ${posting.title} responded: ${callout.status} (Reason: $reason)")
            Result.success(callout)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- 3️⃣ Action Checklist Objectives Tracker ---

    fun updateObjectiveStatus(posting: OfficerPosting?, missionId: String, objectiveId: String, isCompleted: Boolean, callsign: String): Result<MissionObjectiveItem> {
        return try {
            verifyOfficerPostingActive(posting)
            posting!!
            val mission = inMemoryMissions?.get(missionId) ?: throw IllegalArgumentException("Mission [$missionId] not found")
            val obj = mission.objectives.find { it.id == objectiveId } ?: throw IllegalArgumentException("Objective [$objectiveId] not found")
            
            val prevVal = obj.isCompleted
            obj.isCompleted = isCompleted
            // Unticking an objective clears its completion time and callsign, so both are only
            // non-null while it is done.
            obj.completedAtUnix = if (isCompleted) System.currentTimeMillis() / 1000 else null
            obj.completedByCallsign = if (isCompleted) callsign else null
            
            recordAudit(missionId, posting.id, posting.roleCode, "UPDATE_OBJECTIVE", if (prevVal) "DONE" else "PENDING", if (isCompleted) "DONE" else "PENDING", "Objective [${obj.title}] updated by $callsign")
            Result.success(obj)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- 4️⃣ Offline-First Check-ins (Online Endpoint & OFFLINE SMS gateway) ---

    fun submitCheckin(posting: OfficerPosting?, checkin: MissionCheckinRecord, isDataOff: Boolean): Result<MissionCheckinRecord> {
        return try {
            verifyOfficerPostingActive(posting)
            
            // The battery level is stored before anything else, so it changes even if the later
            // steps fail.
            updateBatteryTelemetry(checkin.batteryPct)
            
            var finalCheckin = checkin
            if (isDataOff) {
                // Build SMS frame MS-NN with battery level percentage and text compressed status: "BATT XX% <text>"
                val msCode = when (checkin.statusCode) {
                    "OS-01" -> "MS-02"
                    "OS-02" -> "MS-03"
                    "OS-04" -> "MS-05"
                    else -> if (checkin.statusCode.startsWith("MS-")) checkin.statusCode else "MS-03"
                }
                // For example 42% and "Team safe" give "BATT 42% Team safe" as the frame note.
                val compressedText = "BATT " + checkin.batteryPct + "% " + checkin.statusSummary
                
                val rawFrame = buildSimulatedSmsFrame(
                    msgType = 2,
                    code = msCode,
                    placeId = "LATLON",
                    note = compressedText
                )
                // The send result is ignored, and without a gateway nothing is sent, yet the
                // check-in is still stored with the SMS channel and the frame.
                resolveActiveSwarmGatewayNumber()?.let { gateway ->
                    smsGatewayTransport.sendSmsFrame(gateway, extractSignedP9Frame(rawFrame))
                }
                finalCheckin = checkin.copy(channel = "EMNET_SMS", rawSmsFrame = rawFrame)
            } else {
                // Try posting online
                val json = """{"callsign":"${escapeJson(checkin.callsign)}","location":{"lat":${checkin.latitude},"lng":${checkin.longitude}},"battery_pct":${checkin.batteryPct},"status_code":"${escapeJson(checkin.statusCode)}","status_summary":"${escapeJson(checkin.statusSummary)}","channel":"${escapeJson(checkin.channel)}"}"""
                // The response is ignored, so a failed post still stores the check-in with the
                // channel it arrived with.
                dispatchMissionApiRequest(posting, "POST", "/api/v1/missions/${checkin.missionId}/checkins", json)
            }
            inMemoryCheckins?.add(finalCheckin)
            // Safe to force here because verifyOfficerPostingActive has already thrown on null.
            posting!!
            recordAudit(finalCheckin.missionId, posting.id, posting.roleCode, "SUBMIT_CHECKIN", "N/A", finalCheckin.statusCode, "Checkin via ${finalCheckin.channel}, Battery: ${finalCheckin.batteryPct}%, PosSharing: ${finalCheckin.positionSharingActive}")
            Result.success(finalCheckin)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- 5️⃣ Situation Reports (Offline SMS fallback) ---

    fun submitSituationUpdate(posting: OfficerPosting?, update: MissionSituationUpdateRecord, isDataOff: Boolean): Result<MissionSituationUpdateRecord> {
        return try {
            verifyRoleAuthorized(posting, listOf("ROLE_LEADER", "ROLE_COMMANDER", "ROLE_OFFICER", "ROLE_ADMIN"))
            posting!!
            
            var finalUpdate = update
            if (isDataOff) {
                // A blank codebook code is sent as SR-01, but the stored record and audit keep the
                // original blank value.
                val code = update.codebookCode.takeIf { it.isNotBlank() } ?: "SR-01"
                val rawFrame = buildSimulatedSmsFrame(2, code, "FIELD", update.summary)
                resolveActiveSwarmGatewayNumber()?.let { gateway ->
                    smsGatewayTransport.sendSmsFrame(gateway, extractSignedP9Frame(rawFrame))
                }
                finalUpdate = update.copy(channel = "EMNET_SMS", rawSmsFrame = rawFrame)
            }
            inMemorySituationUpdates?.add(finalUpdate)
            recordAudit(finalUpdate.missionId, posting.id, posting.roleCode, "CREATE_SITUATION_UPDATE", "N/A", finalUpdate.codebookCode, "SITREP: ${finalUpdate.summary}")
            Result.success(finalUpdate)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- 6️⃣ Civilian Evacuee Hand-over (SHELTER sync enqueue) ---

    fun recordHandover(posting: OfficerPosting?, handover: MissionHandoverRecord, isDataOff: Boolean): Result<MissionHandoverRecord> {
        return try {
            verifyRoleAuthorized(posting, listOf("ROLE_LEADER", "ROLE_MEDIC", "ROLE_VOLUNTEER", "ROLE_COMMANDER", "ROLE_ADMIN"))
            posting!!
            
            // If the destination is SHELTER, enqueue an offline check-in in ShelterManager's sync queue
            var linkedId: String? = null
            // Only a SHELTER destination (any case) queues a shelter check-in, and it is queued
            // before the SMS or online step, so a later server rejection leaves the queued entry
            // in place.
            if (handover.destinationType.equals("SHELTER", ignoreCase = true)) {
                // Fixed fallback values fill in a missing destination id and a blank person
                // reference.
                val shelterId = handover.destinationId ?: "shelter-kal-01"
                val trusteeNic = handover.personRef.takeIf { it.isNotBlank() } ?: "199012345678"
                val drr = ShelterManager.enqueueOfflineCheckin(
                    shelterId,
                    handover.evacueeName,
                    trusteeNic,
                    "",
                    handover.headcount,
                    handover.vulnerabilityGroup
                )
                linkedId = drr.id
            }
            
            // The shelter check-in id, or null for other destinations, is copied onto the record
            // before any channel changes.
            var finalHandover = handover.copy(shelterCheckinId = linkedId)
            
            if (isDataOff) {
                val rawFrame = buildSimulatedSmsFrame(2, "MS-04", handover.destinationName, "${handover.evacueeName} (${handover.headcount}) to ${handover.destinationType}")
                resolveActiveSwarmGatewayNumber()?.let { gateway ->
                    smsGatewayTransport.sendSmsFrame(gateway, extractSignedP9Frame(rawFrame))
                }
                finalHandover = finalHandover.copy(channel = "EMNET_SMS", rawSmsFrame = rawFrame)
            } else {
                val json = """{"person_ref":"${escapeJson(handover.personRef)}","evacuee_name":"${escapeJson(handover.evacueeName)}","headcount":${handover.headcount},"vulnerability_group":"${escapeJson(handover.vulnerabilityGroup)}","destination_type":"${escapeJson(handover.destinationType)}","destination_name":"${escapeJson(handover.destinationName)}","received_by_name":"${escapeJson(handover.receivedByName)}","received_by_role":"${escapeJson(handover.receivedByRole)}","notes":"${escapeJson(handover.notes)}"}"""
                val apiResp = dispatchMissionApiRequest(posting, "POST", "/api/v1/missions/${handover.missionId}/handovers", json)
                // A transport failure or any status outside 200..299 becomes a failed Result, and
                // the handover is neither stored nor audited.
                if (apiResp == null || apiResp.first !in 200..299) {
                    throw IllegalStateException("Handover for mission [${handover.missionId}] was not accepted by the server")
                }
            }
            inMemoryHandovers?.add(finalHandover)
            recordAudit(finalHandover.missionId, posting.id, posting.roleCode, "RECORD_HANDOVER", "EVACUATED", "HANDED_OVER", "Handed over ${finalHandover.headcount} evacuee(s) to ${finalHandover.destinationName} (ShelterCheckinID: $linkedId)")
            Result.success(finalHandover)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- 7️⃣ Flight Manifest & Payload Limits ---

    fun saveManifest(posting: OfficerPosting?, manifest: MissionManifest): Result<MissionManifest> {
        return try {
            verifyRoleAuthorized(posting, listOf("ROLE_PILOT", "ROLE_CREW", "ROLE_LEADER", "ROLE_COMMANDER", "ROLE_ADMIN"))
            posting!!
            // Replaces any manifest already saved for this mission without merging passengers or
            // the decision.
            inMemoryManifests?.put(manifest.missionId, manifest)
            recordAudit(manifest.missionId, posting.id, posting.roleCode, "UPSERT_MANIFEST", "N/A", manifest.assetName, "Manifest saved: ${manifest.assetName} (Max: ${manifest.maxPayloadKg}kg, ${manifest.maxPassengers} pax)")
            Result.success(manifest)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only BOARDED and DELIVERED set timestamps, and DELIVERED also stores receivedByName; any
     * other status just replaces boardingStatus. siteCode appears only in the audit text.
     */
    fun tickPassengerStatus(posting: OfficerPosting?, missionId: String, passengerId: String, newStatus: String, siteCode: String? = null, receivedByName: String? = null): Result<ManifestPassengerEntry> {
        return try {
            verifyRoleAuthorized(posting, listOf("ROLE_PILOT", "ROLE_CREW", "ROLE_LEADER", "ROLE_ADMIN"))
            posting!!
            val manifest = inMemoryManifests?.get(missionId) ?: throw IllegalArgumentException("Manifest for mission [$missionId] not found")
            val passenger = manifest.passengers.find { it.id == passengerId } ?: throw IllegalArgumentException("Passenger [$passengerId] not found in manifest")
            
            val prevStatus = passenger.boardingStatus
            passenger.boardingStatus = newStatus
            val now = System.currentTimeMillis() / 1000
            if (newStatus == "BOARDED") {
                passenger.boardedAtUnix = now
            } else if (newStatus == "DELIVERED") {
                passenger.deliveredAtUnix = now
                passenger.receivedByName = receivedByName
            }
            recordAudit(missionId, posting.id, posting.roleCode, "TICK_PASSENGER", prevStatus, newStatus, "Passenger [${passenger.passengerName}] set to $newStatus at $siteCode")
            Result.success(passenger)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The manifest object in the store is changed in place; a null weather argument keeps the
     * previous weather checks.
     */
    fun recordGoNoGoDecision(posting: OfficerPosting?, missionId: String, decision: String, reason: String, weather: WeatherWaterConditions?): Result<MissionManifest> {
        return try {
            verifyRoleAuthorized(posting, listOf("ROLE_PILOT", "ROLE_COMMANDER", "ROLE_ADMIN"))
            posting!!
            val manifest = inMemoryManifests?.get(missionId) ?: throw IllegalArgumentException("Manifest for mission [$missionId] not found")
            
            val prevDec = manifest.goNoGoDecision
            manifest.goNoGoDecision = decision
            manifest.pilotDecisionReason = reason
            manifest.decidedAtUnix = System.currentTimeMillis() / 1000
            
            if (weather != null) {
                manifest.weatherChecks = weather
            }
            recordAudit(missionId, posting.id, posting.roleCode, "RECORD_GO_NO_GO", prevDec, decision, "Decision: $decision (Reason: $reason)")
            Result.success(manifest)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The gateway send runs whether or not data is off, and the online post is added only when
     * data is on; the order counts as delivered if either path reports success.
     */
    fun broadcastCodedOrder(posting: OfficerPosting?, order: MissionSMSOrderRecord, isDataOff: Boolean): Result<MissionSMSOrderRecord> {
        return try {
            verifyRoleAuthorized(posting, listOf("ROLE_RADIO_OFFICER", "ROLE_LEADER", "ROLE_COMMANDER", "ROLE_ADMIN"))
            posting!!
            
            // A frame supplied on the order is reused as is; otherwise one is built from the order
            // code, place and note.
            val rawHex = if (order.rawFrameHex.isNotBlank()) order.rawFrameHex else buildSimulatedSmsFrame(2, order.orderCode, order.placeId, order.note)
            val signedFrame = extractSignedP9Frame(rawHex)
            val gatewayDelivered = resolveActiveSwarmGatewayNumber()
                ?.let { smsGatewayTransport.sendSmsFrame(it, signedFrame) }
                ?: false
            
            var delivered = false
            if (!isDataOff) {
                val json = """{"code":"${escapeJson(order.orderCode)}","place_id":"${escapeJson(order.placeId)}","note":"${escapeJson(order.note)}","affected_cnt":${order.affectedCnt},"trapped_cnt":${order.trappedCnt}}"""
                val apiResp = dispatchMissionApiRequest(posting, "POST", "/api/v1/missions/${order.missionId}/sms-order", json)
                delivered = apiResp != null && (apiResp.first in 200..299)
            }
            
            val finalOrder = order.copy(
                rawFrameHex = rawHex,
                byteLength = signedFrame.length.coerceIn(1, 140),
                isDelivered = gatewayDelivered || delivered,
            )
            inMemorySMSOrders?.add(finalOrder)
            recordAudit(finalOrder.missionId, posting.id, posting.roleCode, "BROADCAST_CODED_ORDER", "DRAFT", finalOrder.orderCode, "Order ${finalOrder.orderCode} sent to ${finalOrder.targetCallsign} (${finalOrder.byteLength}/${finalOrder.maxBytes}B)")
            Result.success(finalOrder)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Every ingested frame becomes a check-in with fixed member, callsign, coordinates and
     * battery; only the status code, summary and raw frame come from the input.
     */
    fun ingestSmsFrame(posting: OfficerPosting?, missionId: String, smsFrame: String): Result<MissionCheckinRecord> {
        return try {
            verifyOfficerPostingActive(posting)
            posting!!
            
            val signedPart = extractSignedP9Frame(smsFrame)
            
            // Resolve status code and summary from the signed frame, falling back to a plain inspection
            var resolvedCode = "OS-02"
            var resolvedSummary = "Ingested offline check-in via SMS relay"
            // Only a signed part starting with "SD" is decoded; anything else keeps the default
            // OS-02 code and summary.
            if (signedPart.startsWith("SD")) {
                try {
                    val decoded = EmnetFrameCodec.reassembleAndDecodeP9Frames(listOf(signedPart))
                    if (decoded.code.isNotBlank()) {
                        // A decoded MS-03 is stored as OS-02 and any other non-blank code is kept,
                        // so MS-05 stays MS-05.
                        resolvedCode = if (decoded.code != "MS-03") decoded.code else "OS-02"
                    }
                    if (decoded.note.isNotBlank()) {
                        resolvedSummary = decoded.note
                    }
                } catch (e: Throwable) {
                    // When full decoding throws, the frame is inspected instead, and only its code
                    // is taken; the summary keeps its default.
                    val fallback = EmnetFrameCodec.inspectFrame(signedPart)
                    if (fallback.isSdFrame && fallback.code.isNotBlank()) {
                        resolvedCode = fallback.code
                    }
                }
            }
            
            // Also notify backend ingestion endpoint online
            val json = """{"callsign":"NAVY-SDR-04/B","raw_frame":"${escapeJson(signedPart)}","sms_text":"${escapeJson(signedPart)}"}"""
            // The backend call is made whatever the decoding result, and its response is ignored.
            dispatchMissionApiRequest(posting, "POST", "/api/v1/missions/$missionId/sms-ingest", json)
            
            val checkin = MissionCheckinRecord(
                missionId = missionId,
                memberId = "remote-dev-b",
                callsign = "NAVY-SDR-04/B",
                latitude = 6.7118,
                longitude = 79.9084,
                batteryPct = 85,
                statusCode = resolvedCode,
                statusSummary = resolvedSummary,
                channel = "EMNET_SMS",
                positionSharingActive = true,
                rawSmsFrame = smsFrame
            )
            
            inMemoryCheckins?.add(checkin)
            recordAudit(missionId, posting.id, posting.roleCode, "INGEST_SMS_FRAME", "SMS_RECEIVED", checkin.statusCode, "Ingested SMS frame from remote field member")
            Result.success(checkin)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Every outbound frame passes through this before it goes to the gateway, and
     * broadcastCodedOrder takes its recorded byte length from the result.
     */
    fun extractSignedP9Frame(rawSmsFrame: String): String = MissionSmsUtils.extractSignedP9Frame(rawSmsFrame)

    fun buildSimulatedSmsFrame(msgType: Int, code: String, placeId: String, note: String): String =
        MissionSmsUtils.buildSimulatedSmsFrame(msgType, code, placeId, note)
}
