/*
 * Keeps an in-memory registry of resource providers, their staff and their assets in the mutable
 * maps of a singleton object, plus an audit list that only grows. A provider must be registered
 * first, because staff and assets are added under an existing provider id, and only that
 * provider's admin user or "system_admin" may add them. Assets move between AVAILABLE and
 * COMMITTED through assign and release calls, which accept only a fixed set of role strings. Reads
 * through getAsset pass through masking, which returns a redacted copy of a military or classified
 * asset to a caller without clearance. Each register, add, update, assign and release call appends
 * an audit entry keyed by entity id.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Resource Asset Manager Service Layer.
 * Enforces provider custody boundaries, terms logging,
 * mission asset assignments, and classified masking.
 */
object ResourceAssetManager {
    /**
     * These maps are keyed by generated id, and being inside an object they are one shared store
     * for every caller of the process.
     */
    private val providers = mutableMapOf<String, ResourceProvider>()
    private val staffMembers = mutableMapOf<String, ProviderStaff>()
    private val assets = mutableMapOf<String, ProviderAsset>()
    /**
     * Entries are only appended here, by logAudit; getAuditLogs reads them back by entity id.
     */
    private val auditLogs = mutableListOf<AssetAuditLog>()

    // --- Reset of all in-memory state ---
    fun clear() {
        // All four collections are emptied together, and this reset itself writes no audit entry.
        providers.clear()
        staffMembers.clear()
        assets.clear()
        auditLogs.clear()
    }

    // --- Provider Registry Workflow (Custody & Paid Terms) ---
    fun registerProvider(
        name: String,
        providerType: ProviderType,
        category: ProviderCategory,
        adminUserId: String?,
        contactPhone: String,
        termsMode: TermsMode,
        paymentTerms: String = "",
        insurancePolicyNumber: String = "",
        insuranceNotes: String = "",
        liabilityWaiverSigned: Boolean = false,
        liabilityNotes: String = "",
        actorId: String = adminUserId ?: "system"
    ): ResourceProvider {
        // Enforce requirement: Paid and Requisitioned providers must have insurance/payment details recorded
        if (termsMode == TermsMode.PAID || termsMode == TermsMode.REQUISITIONED) {
            // Only PAID and REQUISITIONED are checked: for example PAID with paymentTerms "30
            // days" but blank insuranceNotes throws, while any other mode accepts the blank
            // defaults; the policy number and the waiver flag are never checked.
            if (insuranceNotes.isBlank() || paymentTerms.isBlank()) {
                throw IllegalArgumentException("Paid and requisitioned providers must record insurance and payment/liability terms")
            }
        }

        // The id is "prov-" plus the absolute hash of name, phone and current millis, so identical
        // inputs in the same millisecond give the same id and the later put replaces the earlier
        // entry.
        val providerId = "prov-" + (name + contactPhone + System.currentTimeMillis()).hashCode().let { Math.abs(it) }
        val provider = ResourceProvider(
            id = providerId,
            name = name,
            providerType = providerType,
            category = category,
            adminUserId = adminUserId,
            contactPhone = contactPhone,
            termsMode = termsMode,
            paymentTerms = paymentTerms,
            insurancePolicyNumber = insurancePolicyNumber,
            insuranceNotes = insuranceNotes,
            liabilityWaiverSigned = liabilityWaiverSigned,
            liabilityNotes = liabilityNotes
        )
        // actorId defaults to adminUserId, or to "system" when that is null, and that value is the
        // actor recorded in the audit entry below.
        providers[providerId] = provider

        // Log to audit
        logAudit("PROVIDER", providerId, actorId, "CREATE_PROVIDER", "Registered provider: $name ($termsMode)")
        return provider
    }

    // --- Mini-Directory of Staff Data ---
    fun addStaff(
        callerUserId: String,
        providerId: String,
        fullName: String,
        phone: String,
        roleTitle: String,
        isOperator: Boolean = true,
        isAdmin: Boolean = false,
        qualifications: List<String> = emptyList()
    ): ProviderStaff {
        // Existence is checked before custody, so an unknown provider id throws
        // NoSuchElementException whoever the caller is.
        val provider = providers[providerId] ?: throw NoSuchElementException("Provider not found: $providerId")
        
        // Custody check: only provider admin or system admin can add staff
        if (provider.adminUserId != callerUserId && callerUserId != "system_admin") {
            // A provider registered with a null adminUserId never matches the non-null
            // callerUserId, so only "system_admin" can add staff to it.
            throw SecurityException("Unauthorized: only provider admin (${provider.adminUserId}) can manage staff")
        }

        // Staff ids follow the same hash-of-inputs-plus-millis scheme with the "stf-" prefix.
        val staffId = "stf-" + (fullName + phone + System.currentTimeMillis()).hashCode().let { Math.abs(it) }
        val staff = ProviderStaff(
            id = staffId,
            providerId = providerId,
            fullName = fullName,
            phone = phone,
            roleTitle = roleTitle,
            isOperator = isOperator,
            isAdmin = isAdmin,
            qualifications = qualifications
        )
        staffMembers[staffId] = staff

        logAudit("STAFF", staffId, callerUserId, "ADD_STAFF", "Added staff: $fullName as $roleTitle")
        return staff
    }

    // --- Asset & Specialized Fleet Registration ---
    fun registerAsset(
        callerUserId: String,
        providerId: String,
        name: String,
        assetType: AssetType,
        identifierRegistration: String,
        capacityRating: String,
        capacityUnits: Double,
        fuelType: String = "DIESEL",
        fuelCapacityLitres: Double = 0.0,
        fuelCurrentLitres: Double = fuelCapacityLitres,
        readiness: Readiness = Readiness.READY,
        operatorStaffId: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        isMilitary: Boolean = false,
        classification: String = if (isMilitary) "RESTRICTED" else "UNCLASSIFIED"
    ): ProviderAsset {
        // Assets use the same existence-then-custody order as addStaff: provider admin or
        // "system_admin" only.
        val provider = providers[providerId] ?: throw NoSuchElementException("Provider not found: $providerId")
        
        if (provider.adminUserId != callerUserId && callerUserId != "system_admin") {
            throw SecurityException("Unauthorized: only provider admin can manage assets")
        }

        val assetId = "ast-" + (name + identifierRegistration + System.currentTimeMillis()).hashCode().let { Math.abs(it) }
        // isMilitary is forced true for a MILITARY provider, but the default classification looks
        // only at the parameter; such an asset keeps "UNCLASSIFIED" and is still masked because
        // maskMilitaryAsset tests isMilitary as well.
        val asset = ProviderAsset(
            id = assetId,
            providerId = providerId,
            name = name,
            assetType = assetType,
            identifierRegistration = identifierRegistration,
            capacityRating = capacityRating,
            capacityUnits = capacityUnits,
            fuelType = fuelType,
            fuelCapacityLitres = fuelCapacityLitres,
            fuelCurrentLitres = fuelCurrentLitres,
            readiness = readiness,
            operationalStatus = OperationalStatus.AVAILABLE,
            operatorStaffId = operatorStaffId,
            latitude = latitude,
            longitude = longitude,
            isMilitary = isMilitary || provider.category == ProviderCategory.MILITARY,
            classification = classification
        )
        assets[assetId] = asset

        logAudit("ASSET", assetId, callerUserId, "CREATE_ASSET", "Registered asset: $name ($identifierRegistration)")
        return asset
    }

    /**
     * The stored asset is changed in place, so the next getAsset returns the new coordinates;
     * actorId defaults to "operator" for the audit entry.
     */
    fun updateAssetLocation(assetId: String, lat: Double, lon: Double, actorId: String = "operator") {
        val asset = assets[assetId] ?: throw NoSuchElementException("Asset not found: $assetId")
        asset.latitude = lat
        asset.longitude = lon
        logAudit("ASSET", assetId, actorId, "UPDATE_LOCATION", "Lat: $lat, Lon: $lon")
    }

    // --- Intra-Provider Asset Locking Logic ---
    fun assignAssetToMission(
        callerRole: String,
        assetId: String,
        missionId: String,
        actorId: String
    ): ProviderAsset {
        // Enforce Roles: ROLE_DUTY_OFFICER, ROLE_COMMANDER, ROLE_ADMIN
        if (callerRole != "ROLE_DUTY_OFFICER" && callerRole != "ROLE_COMMANDER" && callerRole != "ROLE_ADMIN") {
            throw SecurityException("Unauthorized: caller role $callerRole cannot dispatch mission assets")
        }

        // The role check runs before the lookup, so an unauthorized role gets SecurityException
        // even for an unknown asset id.
        val asset = assets[assetId] ?: throw NoSuchElementException("Asset not found: $assetId")
        
        // Intra-Provider Asset Locking Logic check
        if (asset.operationalStatus == OperationalStatus.COMMITTED || asset.assignedMissionId != null) {
            // Either signal locks the asset: one already on mission M1 cannot be assigned to M2
            // until releaseAssetFromMission clears it.
            throw IllegalStateException("Conflict: asset $assetId is already committed to mission ${asset.assignedMissionId}")
        }

        // Status and mission id are set together so that the lock test here and the release test
        // stay consistent.
        asset.operationalStatus = OperationalStatus.COMMITTED
        asset.assignedMissionId = missionId
        logAudit("ASSET", assetId, actorId, "ASSIGN_MISSION", "Assigned to mission $missionId")
        return asset
    }

    fun releaseAssetFromMission(
        callerRole: String,
        assetId: String,
        releaseNotes: String,
        actorId: String
    ): ProviderAsset {
        if (callerRole != "ROLE_DUTY_OFFICER" && callerRole != "ROLE_COMMANDER" && callerRole != "ROLE_ADMIN") {
            throw SecurityException("Unauthorized: caller role $callerRole cannot release mission assets")
        }

        val asset = assets[assetId] ?: throw NoSuchElementException("Asset not found: $assetId")
        // Release fails only when neither signal is present; a COMMITTED status or a set mission
        // id alone is enough to allow it.
        if (asset.operationalStatus != OperationalStatus.COMMITTED && asset.assignedMissionId == null) {
            throw IllegalStateException("Asset $assetId is not currently committed to any mission")
        }

        // The mission id is captured before it is cleared so that the audit detail can name it.
        val prevMission = asset.assignedMissionId
        asset.operationalStatus = OperationalStatus.AVAILABLE
        asset.assignedMissionId = null
        logAudit("ASSET", assetId, actorId, "RELEASE_MISSION", "Released from mission $prevMission: $releaseNotes")
        return asset
    }

    // --- Classified Asset Masking ---
    fun maskMilitaryAsset(asset: ProviderAsset, callerRole: String, isForcesCleared: Boolean): ProviderAsset {
        // Only an asset that is both non-military and exactly "UNCLASSIFIED" skips masking; any
        // other classification string goes on to the clearance test.
        if (!asset.isMilitary && asset.classification == "UNCLASSIFIED") {
            return asset // open asset, no redaction needed
        }

        // Clearance-dependent masking
        val hasClearance = isForcesCleared || callerRole == "ROLE_ADMIN" || callerRole == "ROLE_DUTY_OFFICER" || callerRole == "ROLE_FORCES_LIAISON"

        // ROLE_COMMANDER may assign assets but is not in this list, so a commander without
        // isForcesCleared receives the masked copy.
        if (!hasClearance) {
            // Redact registration and location for callers without clearance
            val maskedRegistration = if (asset.name.contains("Air Force", ignoreCase = true) || asset.identifierRegistration.startsWith("SLAF")) {
                "SLAF-**** [REDACTED]"
            } else {
                "MIL-**** [REDACTED]"
            }
            // copy returns a new object and leaves the stored asset unmasked; the "SLAF" prefix is
            // chosen when the name contains "Air Force" in any case or the registration starts
            // with "SLAF", otherwise "MIL".
            return asset.copy(
                identifierRegistration = maskedRegistration,
                latitude = null,
                longitude = null,
                classification = "RESTRICTED"
            )
        }

        // Cleared callers receive full asset details
        return asset
    }

    /**
     * A missing id throws; otherwise the stored asset is passed through masking for this caller.
     */
    fun getAsset(assetId: String, callerRole: String, isForcesCleared: Boolean): ProviderAsset {
        val asset = assets[assetId] ?: throw NoSuchElementException("Asset not found: $assetId")
        return maskMilitaryAsset(asset, callerRole, isForcesCleared)
    }

    /**
     * A new list is returned in insertion order, and it is empty when no entry matches.
     */
    fun getAuditLogs(entityId: String): List<AssetAuditLog> {
        return auditLogs.filter { it.entityId == entityId }
    }

    private fun logAudit(entityType: String, entityId: String, actorId: String, action: String, detail: String) {
        // Audit ids use the same hash scheme with the "aud-" prefix, built from the entity id, the
        // action and the millis.
        val entry = AssetAuditLog(
            id = "aud-" + (entityId + action + System.currentTimeMillis()).hashCode().let { Math.abs(it) },
            entityType = entityType,
            entityId = entityId,
            actorId = actorId,
            action = action,
            details = detail
        )
        // Appending keeps entries in call order, which is the order getAuditLogs returns them.
        auditLogs.add(entry)
    }
}
