package lk.gov.dmc.sldms.mobile

/**
 * Pure quiet-hours rules; the current time is passed in.
 *
 * Rule:
 *  - During a quiet window, only CRITICAL and FLASH alerts make sound / alert.
 *  - Outside quiet hours, every alert alerts with sound.
 *  - Times are "HH:mm". A window may wrap midnight (e.g. 22:00 -> 06:00).
 */
data class QuietPreferences(
    val quietHoursEnabled: Boolean = false,
    val start: String = "22:00",
    val end: String = "06:00",
    /** Fallback contact. */
    val fallbackPersonName: String = "",
    val fallbackPersonPhone: String = "",
    val fallbackRelationship: String = "SUPERVISOR"
) {
    /** True if [hour]:[minute] falls inside the quiet window. */
    fun isQuietHoursActive(hour: Int, minute: Int): Boolean {
        if (!quietHoursEnabled) return false
        val s = parseMinutes(start)
        val e = parseMinutes(end)
        if (s < 0 || e < 0) return false // unparsable => treat as awake (fail open)
        // hour and minute are not range-checked here.
        val currentMinutesOfDay = hour * 60 + minute
        // End is exclusive and start == end gives an empty window. For 22:00 to 06:00, 23:30 (1410
        // >= 1320) is quiet, but 06:00 (360, not below 360) is not.
        return if (s <= e) {
            currentMinutesOfDay >= s && currentMinutesOfDay < e
        } else {
            // wraps midnight
            currentMinutesOfDay >= s || currentMinutesOfDay < e
        }
    }

    /**
     * Whether an alert of [priority] should make sound/interrupt right now.
     * CRITICAL + FLASH always alert. Other severities are silenced during quiet
     * hours.
     */
    fun shouldAlert(priority: String, hour: Int, minute: Int): Boolean {
        if (!isQuietHoursActive(hour, minute)) return true
        // Trimmed and uppercased, so " flash" counts as FLASH.
        val p = priority.trim().uppercase()
        return p == "CRITICAL" || p == "FLASH"
    }

    companion object {
        /** "HH:mm" -> minutes-of-day, or -1 if unparsable. */
        fun parseMinutes(hhmm: String): Int {
            val parts = hhmm.trim().split(":")
            if (parts.size != 2) return -1
            val h = parts[0].toIntOrNull() ?: return -1
            val m = parts[1].toIntOrNull() ?: return -1
            // "24:00" and "7:60" are rejected. "7:05" is accepted and gives 425.
            if (h !in 0..23 || m !in 0..59) return -1
            return h * 60 + m
        }
    }
}
