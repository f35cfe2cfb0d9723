/*
 * Holds a user's partly completed onboarding form as an immutable value and round-trips it through
 * a hand-built flat JSON string. toJson writes every field in a fixed order, escaping strings with
 * escapeJson. fromJson reads each key back with its own regex, undoes those escapes, and falls
 * back to the field defaults for absent keys. A draft whose userId is missing or blank is rejected
 * on read.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Local onboarding draft holding every field entered during onboarding,
 * serialized to and from a flat JSON string.
 */
data class OnboardingDraft(
    /** Identity that owns this draft. */
    val userId: String,
    val stage: Int = 1,
    val fullName: String = "",
    val nicNumber: String = "",
    val dob: String = "",
    val gender: String = "",
    val phoneE164: String = "",
    val district: String = "",
    val divisionalSecretariat: String = "",
    val gnDivisionName: String = "",
    val gnPcode: String = "",
    val pdpaConsent: Boolean = false,
    val dataAccuracyAcknowledged: Boolean = false,
    val idDocumentAttachmentRef: String = "",
    val lastSavedAtUnix: Long = System.currentTimeMillis() / 1000L,
    val permanentAddress: String = "",
    val nicFrontPhotoRef: String = "",
    val nicBackPhotoRef: String = "",
) {
    /**
     * Numbers and booleans are written unquoted, which is the form the int, long and bool readers
     * in fromJson expect. lastSavedAtUnix is written last, with no trailing comma.
     */
    fun toJson(): String = buildString {
        append("{")
        append("\"userId\":\"${userId.escapeJson()}\",")
        append("\"stage\":$stage,")
        append("\"fullName\":\"${fullName.escapeJson()}\",")
        append("\"nicNumber\":\"${nicNumber.escapeJson()}\",")
        append("\"dob\":\"${dob.escapeJson()}\",")
        append("\"gender\":\"${gender.escapeJson()}\",")
        append("\"phoneE164\":\"${phoneE164.escapeJson()}\",")
        append("\"district\":\"${district.escapeJson()}\",")
        append("\"divisionalSecretariat\":\"${divisionalSecretariat.escapeJson()}\",")
        append("\"gnDivisionName\":\"${gnDivisionName.escapeJson()}\",")
        append("\"gnPcode\":\"${gnPcode.escapeJson()}\",")
        append("\"pdpaConsent\":$pdpaConsent,")
        append("\"dataAccuracyAcknowledged\":$dataAccuracyAcknowledged,")
        append("\"idDocumentAttachmentRef\":\"${idDocumentAttachmentRef.escapeJson()}\",")
        append("\"permanentAddress\":\"${permanentAddress.escapeJson()}\",")
        append("\"nicFrontPhotoRef\":\"${nicFrontPhotoRef.escapeJson()}\",")
        append("\"nicBackPhotoRef\":\"${nicBackPhotoRef.escapeJson()}\",")
        append("\"lastSavedAtUnix\":$lastSavedAtUnix")
        append("}")
    }

    companion object {
        /**
         * Backslashes are doubled first; done later, they would also double the backslashes just
         * added before quotes and line breaks. For example, a"b becomes a\"b.
         */
        private fun String.escapeJson(): String =
            replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")

        /** Parses a draft string produced by [toJson]. Returns `null` for malformed/empty input. */
        fun fromJson(json: String): OnboardingDraft? {
            // Blank input returns null without running any regex.
            if (json.isBlank()) return null
            // Any exception thrown while matching or building the draft becomes null through
            // getOrNull.
            return runCatching {
                fun str(key: String): String {
                    // Value may contain backslash escapes written by escapeJson
                    val pattern = Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    // The captured group still holds the escapes. The second regex maps \n and \r
                    // back to a newline and a carriage return, and maps any other escaped
                    // character to itself, so \" gives " and \\ gives \. A key that is not found
                    // yields an empty string.
                    return pattern.find(json)?.groupValues?.get(1)
                        ?.let { raw ->
                            Regex("\\\\(.)").replace(raw) { m ->
                                when (val c = m.groupValues[1]) {
                                    "n" -> "\n"
                                    "r" -> "\r"
                                    else -> c
                                }
                            }
                        } ?: ""
                }

                fun int(key: String, default: Int): Int {
                    // Only unsigned digits match, so "-2" finds nothing and the default is used. A
                    // digit run beyond Int range fails toIntOrNull and also gives the default.
                    val pattern = Regex("\"$key\"\\s*:\\s*(\\d+)")
                    return pattern.find(json)?.groupValues?.get(1)?.toIntOrNull() ?: default
                }

                fun long(key: String, default: Long): Long {
                    // A missing timestamp defaults to the current time in seconds, so such a draft
                    // reads as if it had just been saved.
                    val pattern = Regex("\"$key\"\\s*:\\s*(\\d+)")
                    return pattern.find(json)?.groupValues?.get(1)?.toLongOrNull() ?: default
                }

                fun bool(key: String): Boolean {
                    // Only a literal true reads as true; a missing key reads as false.
                    val pattern = Regex("\"$key\"\\s*:\\s*(true|false)")
                    return pattern.find(json)?.groupValues?.get(1)?.toBoolean() ?: false
                }

                val userId = str("userId")
                // This return leaves fromJson itself from inside runCatching.
                if (userId.isBlank()) return null
                // Each key is looked up on its own, so key order in the input does not matter.
                OnboardingDraft(
                    userId = userId,
                    stage = int("stage", 1),
                    fullName = str("fullName"),
                    nicNumber = str("nicNumber"),
                    dob = str("dob"),
                    gender = str("gender"),
                    phoneE164 = str("phoneE164"),
                    district = str("district"),
                    divisionalSecretariat = str("divisionalSecretariat"),
                    gnDivisionName = str("gnDivisionName"),
                    gnPcode = str("gnPcode"),
                    pdpaConsent = bool("pdpaConsent"),
                    dataAccuracyAcknowledged = bool("dataAccuracyAcknowledged"),
                    idDocumentAttachmentRef = str("idDocumentAttachmentRef"),
                    permanentAddress = str("permanentAddress"),
                    nicFrontPhotoRef = str("nicFrontPhotoRef"),
                    nicBackPhotoRef = str("nicBackPhotoRef"),
                    lastSavedAtUnix = long("lastSavedAtUnix", System.currentTimeMillis() / 1000L),
                )
            }.getOrNull()
        }
    }
}
