/*
 * Builds and unpacks simulated SMS text for missions. buildSimulatedSmsFrame tries to encode a
 * signed single-frame P9 message and falls back to a plain codebook frame if that throws. Either
 * path takes the next value of the shared MissionExecutionManager.smsCounter. The result is a
 * readable prefix joined by '|' to the frame, which extractSignedP9Frame splits off again.
 */
package lk.gov.dmc.sldms.mobile

import java.util.Locale

object MissionSmsUtils {
    fun extractSignedP9Frame(rawSmsFrame: String): String {
        val trimmed = rawSmsFrame.trim()
        // For "A-B|XYZ " the last '|' gives "XYZ". With no pipe, or a pipe as the last character,
        // the whole trimmed text is returned.
        val pipeIdx = trimmed.lastIndexOf('|')
        if (pipeIdx >= 0 && pipeIdx + 1 < trimmed.length) {
            return trimmed.substring(pipeIdx + 1).trim()
        }
        return trimmed
    }

    fun buildSimulatedSmsFrame(msgType: Int, code: String, placeId: String, note: String): String {
        val sequence = "LK-1104"
        val cleanCode = code.trim().uppercase(Locale.US)
        // The place is capped at 20 characters and the note at 64. An empty place is replaced by
        // the sequence inside the frame, but not in the readable prefix.
        val cleanPlace = placeId.trim().take(20)
        val cleanNote = note.trim().take(64)
        // Any code starting "ORD-", such as "ORD-7", is sent as "MS-01".
        val codebookCode = when {
            cleanCode.startsWith("ORD-") -> "MS-01"
            else -> cleanCode
        }
        // Prefer a signed P9 frame; fall back to a plain codebook frame if encoding fails
        val signedP9Frame = try {
            val wireCode = EmnetFrameCodec.resolveWireCode(codebookCode)
            // Post-increment, so this frame uses the current counter value and the next frame gets
            // one higher.
            val smsCounter = MissionExecutionManager.smsCounter++
            val p9Msg = P9Message(
                version = 1,
                msgType = msgType,
                deviceId = 324,
                counter = smsCounter,
                code = codebookCode,
                wireCode = wireCode,
                placeId = cleanPlace.ifEmpty { sequence },
                note = cleanNote,
            )
            EmnetFrameCodec.encodeP9MessageFrames(p9Msg, EmnetFrameCodec.defaultDeviceSessionKey(324), 0, oneFrame = true).first()
        } catch (e: Throwable) {
            val smsCounter = MissionExecutionManager.smsCounter++
            EmnetFrameCodec.encodeCodebookFrame(codebookCode, cleanPlace.ifEmpty { sequence }, cleanNote, 324, smsCounter)
        }
        return "SD42P9-$msgType-$cleanCode-$cleanPlace-$cleanNote|$signedP9Frame"
    }
}
