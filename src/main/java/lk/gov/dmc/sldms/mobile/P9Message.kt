/*
 * Holds one flat message record whose fields cover many message kinds, each with a default so a
 * caller sets only what its kind uses. cardForLang turns the trilingual title and summary into
 * display text for one language, falling back to English.
 */
package lk.gov.dmc.sldms.mobile

/**
 * Defaults are not all zero: version, msgType, deviceId, counter, receiptStatus, alertLevel,
 * codebookVersion and roleIdx start at 1, and the weather fields start at set values, so zero does
 * not mean unset for every field.
 */
data class P9Message(
    val version: Int = 1,
    val msgType: Int = 1,
    val deviceId: Int = 1,
    val counter: Long = 1,
    val messageId: String = "",
    val code: String = "",
    val wireCode: Int = 0,
    val placeId: String = "",
    val accessMod: Int = 0,
    val urgencyMod: Int = 0,
    val affectedCnt: Int = 0,
    val trappedCnt: Int = 0,
    val note: String = "",
    val beneficiaryCnt: Int = 0,
    val latE5: Int = 0,
    val lonE5: Int = 0,
    val taskStatus: Int = 0,
    val progressPct: Int = 0,
    val ackedDeviceId: Int = 0,
    val ackedCounters: List<Long> = emptyList(),
    val receiptStatus: Int = 1,
    val refCode: String = "",
    val needIndex: Int = 0,
    val quantity: Int = 0,
    val pickupPoint: String = "",
    val etaMinutes: Int = 0,
    val contactCode: String = "",
    val instructionIndex: Int = 0,
    val alertLevel: Int = 1,
    val areaCode: String = "",
    val shortText: String = "",
    val codebookVersion: Int = 1,
    val gatewayNumbers: List<String> = emptyList(),
    val keyRotationEpoch: Int = 0,
    val hasCoords: Boolean = false,
    val pinnedGns: List<String> = emptyList(),
    val ackedCounter: Long = 0,
    val gnPcode: String = "",
    val atRisk: Boolean = false,
    val gaugeStatusIdx: Int = 0,
    val gaugeTrendIdx: Int = 0,
    val depthCm: Int = 0,
    val tempC: Double = 28.0,
    val rainMm: Double = 0.0,
    val windKmh: Int = 10,
    val humidityPct: Int = 75,
    val uvTenths: Int = 50,
    val gaugeLevelCm: Int = 0,
    val gaugePlus24Cm: Int = 0,
    val safeShelterCount: Int = 0,
    val gaugeLabel: String = "",
    val shelterLabel: String = "",
    val alertLabel: String = "",
    val ctxPins: List<CtxPinSummary> = emptyList(),
    val authKind: Int = 0,
    val roleIdx: Int = 1,
    val identity: String = "",
    val secretOrToken: String = "",
    val simSlot: Int = 0,
    val issuedEpochSec: Long = 0,
    val challengeNonce: ByteArray = ByteArray(8),
    val phoneHmac8: ByteArray = ByteArray(8),
    val title: TrilingualText = TrilingualText("", "", ""),
    val summary: TrilingualText = TrilingualText("", "", ""),
) {
    // Builds card text for a language code; when title and summary are both blank it returns a
    // blank string.
    fun cardForLang(lang: String): String {
        // For "si" or "ta" a blank translation falls back to English; any other code, including
        // unknown ones, uses English directly.
        val t = when (lang) {
            "si" -> title.si.ifBlank { title.en }
            "ta" -> title.ta.ifBlank { title.en }
            else -> title.en
        }
        val s = when (lang) {
            "si" -> summary.si.ifBlank { summary.en }
            "ta" -> summary.ta.ifBlank { summary.en }
            else -> summary.en
        }
        // The newline appears only when both parts are non-blank; for example, title "Flood" with
        // a blank summary returns just "Flood".
        return when {
            t.isBlank() -> s
            s.isBlank() -> t
            else -> "$t\n$s"
        }
    }
}
