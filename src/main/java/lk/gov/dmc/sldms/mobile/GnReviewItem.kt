/*
 * Holds one citizen record awaiting GN review and converts it to and from a flat JSON string by
 * hand, without a JSON library. toJson writes every field in a fixed order, and fromJson reads
 * each key back with its own regex search. Where a key is absent or blank, the parser's fallbacks
 * do not always match the constructor defaults: priorityCode becomes "ROUTINE", not "PRIORITY_1",
 * and ocrMatchScore becomes 0.95, not 0.98.
 */
package lk.gov.dmc.sldms.mobile

data class GnReviewItem(
    val citizenId: String,
    val fullName: String,
    val fullNameSi: String = "",
    val fullNameTa: String = "",
    val nicNumberMasked: String,
    val residentialAddress: String,
    val gnDivisionCode: String,
    val priorityCode: String = "PRIORITY_1",
    val submittedAtIso: String,
    val photoUrl: String = "",
    val ocrMatchScore: Double = 0.98,
    val conflictDeclared: Boolean = false,
    val reassignedGnDivision: String? = null,
    val status: String = "PENDING",
    val decisionNotes: String? = null,
    val votersRegisterPage: String? = null
) {
    /**
     * Only double quotes are escaped, and only in the names, address, photoUrl and decisionNotes.
     * Ids, codes and the timestamp are inserted as they are.
     */
    fun toJson(): String {
        val sb = StringBuilder()
        sb.append("{")
        sb.append("\"citizenId\":\"$citizenId\",")
        sb.append("\"fullName\":\"${fullName.replace("\"", "\\\"")}\",")
        sb.append("\"fullNameSi\":\"${fullNameSi.replace("\"", "\\\"")}\",")
        sb.append("\"fullNameTa\":\"${fullNameTa.replace("\"", "\\\"")}\",")
        sb.append("\"nicNumberMasked\":\"$nicNumberMasked\",")
        sb.append("\"residentialAddress\":\"${residentialAddress.replace("\"", "\\\"")}\",")
        sb.append("\"gnDivisionCode\":\"$gnDivisionCode\",")
        sb.append("\"priorityCode\":\"$priorityCode\",")
        sb.append("\"submittedAtIso\":\"$submittedAtIso\",")
        sb.append("\"photoUrl\":\"${photoUrl.replace("\"", "\\\"")}\",")
        // The number and the boolean are written unquoted, as Kotlin prints them; for example 0.98
        // becomes 0.98 and false becomes false.
        sb.append("\"ocrMatchScore\":$ocrMatchScore,")
        sb.append("\"conflictDeclared\":$conflictDeclared,")
        // A null is written as the JSON literal null. extractStrOrNull then finds no quoted value
        // and restores null, not an empty string.
        sb.append("\"reassignedGnDivision\":${if (reassignedGnDivision == null) "null" else "\"$reassignedGnDivision\""},")
        sb.append("\"status\":\"$status\",")
        sb.append("\"decisionNotes\":${if (decisionNotes == null) "null" else "\"${decisionNotes.replace("\"", "\\\"")}\""},")
        // This is the last field, so there is no trailing comma before the closing brace.
        sb.append("\"votersRegisterPage\":${if (votersRegisterPage == null) "null" else "\"$votersRegisterPage\""}")
        sb.append("}")
        return sb.toString()
    }

    companion object {
        fun fromJson(json: String): GnReviewItem? {
            if (json.isBlank()) return null
            return try {
                // Regex-based field lookup for the flat JSON written by toJson; string values may hold \" escapes.
                fun extractStr(k: String): String {
                    // The key is matched together with its closing quote, so "fullName" does not
                    // match "fullNameSi". The group takes plain characters or backslash pairs, so
                    // a\"b is captured and then unescaped to a"b.
                    val p = Regex("\"$k\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    return p.find(json)?.groupValues?.get(1)?.replace("\\\"", "\"") ?: ""
                }
                fun extractStrOrNull(k: String): String? {
                    val p = Regex("\"$k\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    return p.find(json)?.groupValues?.get(1)?.replace("\\\"", "\"")
                }
                fun extractBool(k: String): Boolean {
                    val p = Regex("\"$k\"\\s*:\\s*(true|false)")
                    // A missing key, or a value that is not a bare true/false, yields false.
                    return p.find(json)?.groupValues?.get(1)?.toBoolean() ?: false
                }
                fun extractDouble(k: String, def: Double): Double {
                    // Only digits and dots are captured. If the key is missing or the text fails
                    // to parse, such as "1.2.3", def is returned.
                    val p = Regex("\"$k\"\\s*:\\s*([0-9.]+)")
                    return p.find(json)?.groupValues?.get(1)?.toDoubleOrNull() ?: def
                }

                val cid = extractStr("citizenId")
                // Without a citizen id the record is unusable, so parsing stops here with null.
                if (cid.isBlank()) return null

                GnReviewItem(
                    citizenId = cid,
                    fullName = extractStr("fullName"),
                    fullNameSi = extractStr("fullNameSi"),
                    fullNameTa = extractStr("fullNameTa"),
                    nicNumberMasked = extractStr("nicNumberMasked"),
                    residentialAddress = extractStr("residentialAddress"),
                    gnDivisionCode = extractStr("gnDivisionCode"),
                    priorityCode = extractStr("priorityCode").ifBlank { "ROUTINE" },
                    submittedAtIso = extractStr("submittedAtIso"),
                    photoUrl = extractStr("photoUrl"),
                    ocrMatchScore = extractDouble("ocrMatchScore", 0.95),
                    conflictDeclared = extractBool("conflictDeclared"),
                    reassignedGnDivision = extractStrOrNull("reassignedGnDivision"),
                    status = extractStr("status").ifBlank { "PENDING" },
                    decisionNotes = extractStrOrNull("decisionNotes"),
                    votersRegisterPage = extractStrOrNull("votersRegisterPage")
                )
            } catch (_: Throwable) {
                // Any exception thrown while parsing results in null rather than propagating to
                // the caller.
                null
            }
        }
    }
}
