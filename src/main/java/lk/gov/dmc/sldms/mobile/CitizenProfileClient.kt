/*
 * Calls the server's current-user endpoints through an injected AuthHttpTransport, sending the
 * access token as a Bearer header and asking for JSON. The two GET readers turn every failure into
 * a blank summary or null, while the two POST calls wrap the outcome in Result so callers see the
 * HTTP status and body on failure. GET responses are parsed as a strict JSON object with
 * JsonParser, while POST responses are read field by field with JsonUtils.extractJsonString,
 * falling back to the submitted values. No state is kept between calls.
 */
package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode
import lk.gov.dmc.sldms.mobile.JsonAst.JsonParser

/**
 * Citizen identity and professional profile client for the SL-DMS `/api/v1/me` endpoints.
 *
 * Functions:
 *   - [fetchMe]                      — GET /api/v1/me
 *   - [fetchCitizenProfile]           — GET /api/v1/me/citizen
 *   - [registerOrUpdateCitizen]      — POST /api/v1/me/citizen
 *   - [applyProfessionalProfile]     — POST /api/v1/me/professional-profiles
 */
object CitizenProfileClient {

    /**
     * An instance whose strings are all empty and whose roles list is empty is what fetchMe
     * returns on every failure path, so a blank userId is how callers can tell a failed lookup.
     */
    data class UserSummary(val userId: String, val displayName: String, val email: String, val roles: List<String>)

    /**
     * GET /api/v1/me -> { user_id, display_name, email, roles[] }
     * Never throws; returns blank summary on any non-2xx, malformed response or exception.
     */
    fun fetchMe(
        httpTransport: AuthHttpTransport,
        baseUrl: String,
        accessToken: String,
        timeoutMs: Int,
    ): UserSummary {
        /**
         * The outer try catches transport and parsing exceptions alike, so fetchMe never throws.
         * The inner `return` statements leave the whole function with the blank summary.
         */
        return try {
            val endpoint = "$baseUrl/api/v1/me"
            val (status, responseBody) = httpTransport.execute(
                method = "GET",
                url = endpoint,
                headers = mapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json"),
                body = null,
                timeoutMs = timeoutMs,
            )

            // A non-2xx status, such as 401 for an expired token, gives the same blank summary as
            // a malformed body, so the two cases cannot be told apart.
            if (status !in 200..299) {
                UserSummary("", "", "", emptyList())
            } else {
                // The `return` in the catch exits fetchMe directly instead of supplying a value
                // for obj.
                val obj = try {
                    JsonParser.parseStrictObject(responseBody)
                } catch (_: Throwable) {
                    return UserSummary("", "", "", emptyList())
                }

                val userId = (obj.getString("user_id") ?: "").ifBlank { obj.getString("") ?: "" }.trim()
                // The display name falls back to the username field when display_name is missing
                // or blank. For example, {"display_name":" ","username":" ana "} gives "ana" after
                // trimming.
                val displayName = (obj.getString("display_name") ?: "").ifBlank { obj.getString("username") ?: "" }.trim()
                val email = (obj.getString("email") ?: "").trim()
                // The raw node map is read so that a missing or null roles value can be told apart
                // from an array or from some other JSON type.
                val rolesNode = obj.map["roles"]
                // A missing or null roles value gives an empty list and keeps the other fields. A
                // roles value that is not an array, or an array holding any non-string element,
                // discards the whole response.
                val roles = when {
                    rolesNode == null || rolesNode == JsonNode.NullNode -> emptyList()
                    rolesNode is JsonNode.ArrayNode -> {
                        if (rolesNode.list.all { it is JsonNode.StringNode }) {
                            // Entries are trimmed and blanks are dropped, so [" admin ", "",
                            // "user"] becomes ["admin", "user"].
                            rolesNode.list.map { (it as JsonNode.StringNode).value.trim() }.filter { it.isNotBlank() }
                        } else {
                            return UserSummary("", "", "", emptyList())
                        }
                    }
                    else -> return UserSummary("", "", "", emptyList())
                }

                UserSummary(userId, displayName, email, roles)
            }
        } catch (_: Throwable) {
            UserSummary("", "", "", emptyList())
        }
    }

    /**
     * Fetches the citizen's full profile from the SL-DMS server.
     * Returns null on any error.
     */
    fun fetchCitizenProfile(
        httpTransport: AuthHttpTransport,
        baseUrl: String,
        accessToken: String,
        timeoutMs: Int,
        fallbackUserId: String = "",
    ): CitizenProfile? {
        // A transport exception returns null at once, before the status is checked.
        val (status, responseBody) = try {
            httpTransport.execute(
                method = "GET",
                url = "$baseUrl/api/v1/me/citizen",
                headers = mapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json"),
                body = null,
                timeoutMs = timeoutMs,
            )
        } catch (_: Throwable) {
            return null
        }
        if (status !in 200..299) {
            return null
        }
        val obj = try {
            JsonParser.parseStrictObject(responseBody)
        } catch (_: Throwable) {
            return null
        }

        // Any exception raised while reading fields becomes a null result instead of propagating.
        return try {
            // A blank user_id falls back to fallbackUserId, and a blank status defaults to
            // "unverified". A missing phone_verified counts as false. The score defaults to 50.0
            // and is truncated by toInt, so 72.9 becomes 72. The confidence defaults to 0.5. The
            // professional profiles are taken from a second parse of the same response text.
            CitizenProfile(
                userId = (obj.getString("user_id") ?: "").trim().ifBlank { fallbackUserId },
                status = (obj.getString("status") ?: "").trim().ifBlank { "unverified" },
                phoneE164 = (obj.getString("phone_e164") ?: "").trim(),
                phoneVerified = obj.getBoolean("phone_verified") ?: false,
                homeGnPcode = (obj.getString("home_gn_pcode") ?: "").trim(),
                nicNumberMasked = (obj.getString("nic_number_masked") ?: "").trim(),
                nameOnNIC = (obj.getString("") ?: "").trim(),
                dob = (obj.getString("") ?: "").trim(),
                professionalProfiles = parseProfessionalProfiles(responseBody),
                reputationScore = (obj.getDouble("score") ?: 50.0).toInt(),
                reputationConfidence = obj.getDouble("confidence_weight") ?: 0.5,
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Calls `POST /api/v1/me/citizen` to register or update the citizen profile.
     * On success, returns the profile detail from the server, falling back to the submitted values.
     */
    fun registerOrUpdateCitizen(
        httpTransport: AuthHttpTransport,
        dmsUrl: String,
        accessToken: String,
        phoneE164: String,
        homeGnPcode: String,
        nicNumber: String,
        nameOnNIC: String,
        dob: String,
        otpCode: String = "",
        timeoutMs: Int = 10_000,
    ): Result<CitizenProfile> {
        return try {
            val cleanUrl = dmsUrl.trimEnd(*charArrayOf())
            // The body always carries the action "verify_phone" together with the phone, GN pcode
            // and full NIC number. otpCode is empty unless the caller supplies one.
            val bodyJson = JsonUtils.buildJson(
                "action" to "verify_phone",
                "phone_e164" to phoneE164,
                "home_gn_pcode" to homeGnPcode,
                "nic_number" to nicNumber,
                "" to nameOnNIC,
                "" to dob,
                "" to otpCode,
            )

            val (statusCode, response) = httpTransport.execute(
                method = "POST",
                url = "$cleanUrl/api/v1/me/citizen",
                headers = mapOf(
                    "Authorization" to "Bearer $accessToken",
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                ),
                body = bodyJson,
                timeoutMs = timeoutMs,
            )
            // A non-2xx status becomes a failure whose message includes the status code and the
            // raw response body.
            if (statusCode !in 200..299) {
                return Result.failure(Exception("Registration failed (HTTP $statusCode): $response"))
            }

            // userId has no fallback, so it stays blank when the response lacks user_id.
            val u_id = JsonUtils.extractJsonString(response, "user_id")
            val status = JsonUtils.extractJsonString(response, "status").ifBlank { "pending_gn" }
            val phone = JsonUtils.extractJsonString(response, "phone_e164").ifBlank { phoneE164 }
            val gnPcode = JsonUtils.extractJsonString(response, "home_gn_pcode").ifBlank { homeGnPcode }
            // When the server returns no masked NIC, one is built locally from eight asterisks and
            // the last four characters. For example, "199012345678" becomes "********5678". An
            // input shorter than four characters is returned unmasked.
            val nicMasked = JsonUtils.extractJsonString(response, "nic_number_masked").ifBlank {
                if (nicNumber.length >= 4) "********${nicNumber.takeLast(4)}" else nicNumber
            }
            val nicName = JsonUtils.extractJsonString(response, "").ifBlank { nameOnNIC }
            val nicDob = JsonUtils.extractJsonString(response, "").ifBlank { dob }

            // phoneVerified is fixed at true, and the reputation is fixed at 55 with confidence
            // 0.5 rather than read from the response. The professional profiles are left to the
            // constructor default.
            Result.success(
                CitizenProfile(
                    userId = u_id,
                    status = status,
                    phoneE164 = phone,
                    phoneVerified = true,
                    homeGnPcode = gnPcode,
                    nicNumberMasked = nicMasked,
                    nameOnNIC = nicName,
                    dob = nicDob,
                    reputationScore = 55,
                    reputationConfidence = 0.5,
                ),
            )
        } catch (exception: Throwable) {
            // Transport exceptions and parsing exceptions both reach the caller as Result.failure
            // rather than being thrown.
            Result.failure(exception)
        }
    }

    /**
     * Calls `POST /api/v1/me/professional-profiles` to apply for a professional profile.
     */
    fun applyProfessionalProfile(
        httpTransport: AuthHttpTransport,
        dmsUrl: String,
        accessToken: String,
        kind: String,
        credentialRef: String,
        orgId: String,
        timeoutMs: Int = 10_000,
    ): Result<ProfessionalProfile> {
        return try {
            val cleanUrl = dmsUrl.trimEnd(*charArrayOf())
            // kind, credentialRef and orgId are sent exactly as given, with no validation or
            // trimming.
            val bodyJson = JsonUtils.buildJson(
                "kind" to kind,
                "credential_ref" to credentialRef,
                "org_id" to orgId,
            )

            val (statusCode, response) = httpTransport.execute(
                method = "POST",
                url = "$cleanUrl/api/v1/me/professional-profiles",
                headers = mapOf(
                    "Authorization" to "Bearer $accessToken",
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                ),
                body = bodyJson,
                timeoutMs = timeoutMs,
            )
            if (statusCode !in 200..299) {
                // A non-2xx status becomes a failure carrying the status code and the raw response
                // body.
                return Result.failure(Exception("Professional profile application failed (HTTP $statusCode): $response"))
            }

            val id = JsonUtils.extractJsonString(response, "")
            // The returned fields fall back to the submitted values when the response leaves them
            // blank, and a blank status defaults to "pending".
            val kindRes = JsonUtils.extractJsonString(response, "kind").ifBlank { kind }
            val credRes = JsonUtils.extractJsonString(response, "credential_ref").ifBlank { credentialRef }
            val orgIdRes = JsonUtils.extractJsonString(response, "org_id").ifBlank { orgId }
            val statusRes = JsonUtils.extractJsonString(response, "status").ifBlank { "pending" }
            Result.success(
                ProfessionalProfile(
                    id = id,
                    kind = kindRes,
                    credentialRef = credRes,
                    orgId = orgIdRes,
                    status = statusRes,
                ),
            )
        } catch (exception: Throwable) {
            Result.failure(exception)
        }
    }

    /** Parses the optional `professional_profiles` array out of the citizen profile response. */
    fun parseProfessionalProfiles(json: String): List<ProfessionalProfile> {
        // Invalid JSON yields an empty list instead of an exception, so fetchCitizenProfile can
        // still build a profile when this part of the parse fails.
        val root = try {
            JsonParser.parseStrictObject(json)
        } catch (_: Throwable) {
            return emptyList()
        }
        // When getArray finds no professional_profiles array, the result is an empty list.
        val arr = root.getArray("professional_profiles") ?: return emptyList()
        return arr.list.mapNotNull { element ->
            val obj = element.asObject() ?: return@mapNotNull null
            // String fields are trimmed and default to empty, except status, which falls back to
            // "pending" when blank.
            ProfessionalProfile(
                id = (obj.getString("") ?: "").trim(),
                kind = (obj.getString("kind") ?: "").trim(),
                credentialRef = (obj.getString("credential_ref") ?: "").trim(),
                orgId = (obj.getString("org_id") ?: "").trim(),
                status = (obj.getString("status") ?: "").trim().ifBlank { "pending" },
            )
        }
    }
}
