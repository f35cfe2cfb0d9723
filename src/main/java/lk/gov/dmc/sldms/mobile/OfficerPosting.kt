/*
 * Holds one officer posting and converts it to and from a flat JSON string by hand, without a JSON
 * library. toJson writes every field in a fixed key order, escaping double quotes only in orgName,
 * title and each permission. fromJson reads the fields back through regex lookups on key names,
 * using empty text or the constructor's defaults for blank or missing values. isActive checks the
 * status together with the expiry time against the device clock.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Represents a single org posting for the logged-in officer.
 */
data class OfficerPosting(
    val id: String,
    val orgId: String,
    val orgName: String,
    val designationId: String,
    val title: String,
    val scopeType: String,
    val scopeId: String,
    val roleCode: String,
    val clearanceLevel: String = "L1-OPS",
    val status: String = "ACTIVE",
    val permissions: List<String> = emptyList(),
    val isPrimary: Boolean = false,
    /** Unix epoch seconds; null = indefinite */
    val validUntilUnix: Long? = null,
) {
    /** True when the status is ACTIVE and the posting has not yet expired. */
    fun isActive(): Boolean {
        if (!status.equals("ACTIVE", ignoreCase = true)) return false
        // Milliseconds are divided down to whole seconds so the value can be compared with
        // validUntilUnix.
        val nowUnix = System.currentTimeMillis() / 1000L
        // Expiry is exclusive: with validUntilUnix 1000 and now 1000, the posting is already
        // inactive.
        return validUntilUnix == null || validUntilUnix > nowUnix
    }

    // ── JSON serialization ────────────────────────────────────────────────────

    fun toJson(): String {
        val permArray = permissions.joinToString(",") {
            "\"${it.replace("\"", "\\\"")}\""
        }
        // A null validUntilUnix is written as the bare JSON literal null, which extractLongOrNull
        // later reads back as null.
        return """{"id":"${id}","orgId":"${orgId}","orgName":"${orgName.replace("\"", "\\\"")}",""" +
                """"designationId":"${designationId}","title":"${title.replace("\"", "\\\"")}",""" +
                """"scopeType":"${scopeType}","scopeId":"${scopeId}","roleCode":"${roleCode}",""" +
                """"clearanceLevel":"${clearanceLevel}","status":"${status}",""" +
                """"permissions":[$permArray],"isPrimary":${isPrimary},""" +
                """"validUntilUnix":${validUntilUnix ?: "null"}}"""
    }

    companion object {
        /** Parses a single OfficerPosting from its JSON representation. */
        fun fromJson(json: String): OfficerPosting? {
            if (json.isBlank()) return null
            return runCatching {
                // A blank or missing id makes fromJson itself return null, and getOrNull also
                // turns any exception thrown in this block into null.
                val id        = extractStr(json, "id").ifBlank { return null }
                val permsList = mutableListOf<String>()
                // Captures everything between the brackets after "permissions", and each quoted
                // non-empty item inside becomes one permission. A missing array leaves the list
                // empty.
                val permsMatch = Regex("\"permissions\"\\s*:\\s*\\[([^\\]]*)\\]").find(json)
                if (permsMatch != null) {
                    Regex("\"([^\"]+)\"").findAll(permsMatch.groupValues[1]).forEach {
                        permsList.add(it.groupValues[1].replace("\\\"", "\""))
                    }
                }
                OfficerPosting(
                    id             = id,
                    orgId          = extractStr(json, "orgId"),
                    orgName        = extractStr(json, "orgName"),
                    designationId  = extractStr(json, "designationId"),
                    title          = extractStr(json, "title"),
                    scopeType      = extractStr(json, "scopeType"),
                    scopeId        = extractStr(json, "scopeId"),
                    roleCode       = extractStr(json, "roleCode"),
                    clearanceLevel = extractStr(json, "clearanceLevel").ifBlank { "L1-OPS" },
                    status         = extractStr(json, "status").ifBlank { "ACTIVE" },
                    permissions    = permsList,
                    isPrimary      = extractBool(json, "isPrimary"),
                    validUntilUnix = extractLongOrNull(json, "validUntilUnix"),
                )
            }.getOrNull()
        }

        /**
         * The quote before the key keeps "id" from matching inside "orgId". The value group
         * accepts backslash escapes, and only escaped quotes are unescaped.
         */
        private fun extractStr(json: String, k: String): String =
            Regex("\"$k\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(json)?.groupValues?.get(1)?.replace("\\\"", "\"") ?: ""

        private fun extractBool(json: String, k: String): Boolean =
            Regex("\"$k\"\\s*:\\s*(true|false)").find(json)?.groupValues?.get(1)?.toBoolean() ?: false

        /**
         * Only unsigned digit runs match, so null or a negative value yields null, as does a
         * number too large for Long.
         */
        private fun extractLongOrNull(json: String, k: String): Long? =
            Regex("\"$k\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toLongOrNull()
    }
}
