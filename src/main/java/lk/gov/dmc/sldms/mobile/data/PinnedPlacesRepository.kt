/*
 * Keeps pinned places in a list in memory, guarded by that list's own monitor, and saves it to
 * SharedPreferences whenever a mutator is given a Context. Saving uses a flat JSON array that
 * serializeToJson writes and deserializeFromJson reads back with regexes. Pins are keyed by
 * gnPcode: adding a pin replaces any pin with the same code, and merging updates matching codes in
 * place. A Context passed to the constructor loads the saved list at once. onPinsMutated is
 * invoked only by addPinnedPlace and removePinnedPlace.
 */
package lk.gov.dmc.sldms.mobile.data

import java.util.UUID

/**
 * Pinned-place store kept in memory and optionally persisted to SharedPreferences.
 */
class PinnedPlacesRepository(context: android.content.Context? = null) {
    /** Optional hook invoked after a pin is added or removed. */
    @Volatile
    var onPinsMutated: (() -> Unit)? = null

    /**
     * Every access locks on this list, and readers get copies, so callers never iterate the live
     * list.
     */
    private val pinnedPlaces = mutableListOf<PinnedPlaceItem>()

    companion object {
        private const val PREFS_NAME = "sldms_pins"
        private const val KEY_PINNED_PLACES = "pinned_places_json"

        /** Encode the full list as compact JSON. Fields: id, label, gnPcode, gnDivision, dsDivision, district, latitude, longitude. */
        fun serializeToJson(list: List<PinnedPlaceItem>): String {
            // A comma follows every object except the last, so an empty list encodes as [].
            return buildString {
                append("[")
                list.forEachIndexed { idx, p ->
                    append("{")
                    append("\"id\":\"").append(escape(p.id)).append("\",")
                    append("\"label\":\"").append(escape(p.label)).append("\",")
                    append("\"gnPcode\":\"").append(escape(p.gnPcode)).append("\",")
                    append("\"gnDivision\":\"").append(escape(p.gnDivision)).append("\",")
                    append("\"dsDivision\":\"").append(escape(p.dsDivision)).append("\",")
                    append("\"district\":\"").append(escape(p.district)).append("\"")
                    // Coordinates are written only as a pair: latitude 6.9 with a null longitude
                    // writes neither key, so both read back as null.
                    if (p.latitude != null && p.longitude != null) {
                        append(",\"latitude\":").append(p.latitude)
                        append(",\"longitude\":").append(p.longitude)
                    }
                    append("}")
                    if (idx < list.size - 1) append(",")
                }
                append("]")
            }
        }

        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again.
        private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

        /** Parse the JSON produced by [serializeToJson] back into items; objects without a gnPcode are skipped. */
        fun deserializeFromJson(json: String): List<PinnedPlaceItem> {
            val results = mutableListOf<PinnedPlaceItem>()
            // This matches brace-delimited objects with no nested objects, allowing braces inside
            // quoted strings, which is the flat shape serializeToJson writes.
            val objRegex = Regex("""\{(?:[^{}"]|"(?:[^"\\]|\\.)*")*\}""")
            // Each matched object is parsed on its own, so text between objects is ignored and
            // unmatched fragments are skipped without error.
            objRegex.findAll(json).forEach { m ->
                val obj = m.value
                fun extract(key: String): String {
                    // A missing key yields "", not null. The captured text is then unescaped, so a
                    // stored C:\\x reads back as C:\x.
                    val km = Regex("""\"$key\"\s*:\s*\"([^\"\\]*(?:\\.[^\"\\]*)*)\"""")
                    val hit = km.find(obj) ?: return ""
                    return hit.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\")
                }
                fun extractDouble(key: String): Double? {
                    // Accepts an optional minus sign, digits and an optional fraction, such as
                    // -0.5 or 7.29. A missing key or no match gives null.
                    val km = Regex("""\"$key\"\s*:\s*(-?[0-9]+(?:\.[0-9]+)?)""")
                    return km.find(obj)?.groupValues?.get(1)?.toDoubleOrNull()
                }
                val id = extract("id")
                val label = extract("label")
                val gnPcode = extract("gnPcode")
                val gnDiv = extract("gnDivision")
                val dsDiv = extract("dsDivision")
                val district = extract("district")
                val lat = extractDouble("latitude")
                val lng = extractDouble("longitude")
                // A blank id gets a fresh UUID. The context stays null because no context key is
                // read.
                if (gnPcode.isNotBlank()) {
                    results += PinnedPlaceItem(
                        id = id.ifBlank { UUID.randomUUID().toString() },
                        label = label,
                        gnPcode = gnPcode,
                        gnDivision = gnDiv,
                        dsDivision = dsDiv,
                        district = district,
                        latitude = lat,
                        longitude = lng
                    )
                }
            }
            return results
        }
    }

    /**
     * Loading replaces the list, which is still empty at this point.
     */
    init { if (context != null) loadFromPreferences(context) }

    /**
     * Returns a copy taken under the lock, so later mutations do not affect the caller's list.
     */
    fun getPinnedPlaces(): List<PinnedPlaceItem> = synchronized(pinnedPlaces) {
        pinnedPlaces.toList()
    }

    fun addPinnedPlace(
        label: String,
        gnPcode: String,
        gnDivision: String,
        dsDivision: String,
        district: String,
        context: android.content.Context? = null,
        latitude: Double? = null,
        longitude: Double? = null
    ): PinnedPlaceItem {
        // Every call makes a new UUID, and all text fields are trimmed before the duplicate check
        // below.
        val item = PinnedPlaceItem(
            id = UUID.randomUUID().toString(),
            label = label.trim(),
            gnPcode = gnPcode.trim(),
            gnDivision = gnDivision.trim(),
            dsDivision = dsDivision.trim(),
            district = district.trim(),
            latitude = latitude,
            longitude = longitude
        )
        synchronized(pinnedPlaces) {
            // The match is exact and case-sensitive, unlike the match in the merge. Re-pinning a
            // code drops the old entry, along with its id and context, and appends the new one at
            // the end.
            pinnedPlaces.removeAll { it.gnPcode == item.gnPcode }
            pinnedPlaces.add(item)
        }
        // Persisting runs after this block. saveToPreferences takes its own snapshot through
        // getPinnedPlaces and writes it while holding the lock.
        context?.let { saveToPreferences(it) }
        // Runs outside the lock, after the save has been queued.
        onPinsMutated?.invoke()
        return item
    }

    /**
     * Merge remote pins into the local store by `gnPcode` (non-blank remote label / divisions and non-null coords win).
     * Returns the count of net-new entries added (existing entries kept/updated).
     */
    fun mergeRemotePinnedPlaces(remotePins: List<PinnedPlaceItem>, context: android.content.Context? = null): Int {
        var merged = 0
        synchronized(pinnedPlaces) {
            for (remote in remotePins) {
                val pcode = remote.gnPcode.trim()
                if (pcode.isBlank()) continue
                // Codes are compared ignoring case, so "ab1" updates an existing "AB1" pin instead
                // of adding a second one.
                val existingIdx = pinnedPlaces.indexOfFirst { it.gnPcode.equals(pcode, ignoreCase = true) }
                if (existingIdx >= 0) {
                    val cur = pinnedPlaces[existingIdx]
                    // The local id, gnPcode and context are kept. For example, a remote label ""
                    // with latitude 7.0 keeps the local label but takes 7.0.
                    pinnedPlaces[existingIdx] = cur.copy(
                        label = if (remote.label.isBlank()) cur.label else remote.label,
                        gnDivision = if (remote.gnDivision.isBlank()) cur.gnDivision else remote.gnDivision,
                        dsDivision = if (remote.dsDivision.isBlank()) cur.dsDivision else remote.dsDivision,
                        district = if (remote.district.isBlank()) cur.district else remote.district,
                        latitude = remote.latitude ?: cur.latitude,
                        longitude = remote.longitude ?: cur.longitude
                    )
                } else {
                    // A new entry keeps the remote context, gets the trimmed code and gets a UUID
                    // if its id is blank.
                    pinnedPlaces.add(
                        remote.copy(
                            id = remote.id.ifBlank { UUID.randomUUID().toString() },
                            gnPcode = pcode
                        )
                    )
                    // Only additions are counted. Three remote pins, one matching a local pin and
                    // one with a blank code, return 1.
                    merged++
                }
            }
        }
        // Saves even when nothing changed, and does not invoke onPinsMutated.
        context?.let { saveToPreferences(it) }
        return merged
    }

    /**
     * Attach a public context to a pinned place.
     */
    fun updatePinContext(id: String, contextData: PublicContext) {
        synchronized(pinnedPlaces) {
            // Updates only the first pin with this id; an unknown id does nothing. The change is
            // not saved here.
            val idx = pinnedPlaces.indexOfFirst { it.id == id }
            if (idx >= 0) {
                val old = pinnedPlaces[idx]
                pinnedPlaces[idx] = old.copy(context = contextData)
            }
        }
    }

    /** Attach a public context to a pinned place, then persist the pin set to SharedPreferences when a context is given. */
    fun updatePinnedPlaceContext(id: String, contextData: PublicContext, context: android.content.Context? = null) {
        updatePinContext(id, contextData)
        context?.let { saveToPreferences(it) }
    }

    fun removePinnedPlace(id: String, context: android.content.Context? = null): Boolean {
        // removeAll reports whether anything was removed, and only then are the save and the hook
        // run.
        val removed = synchronized(pinnedPlaces) { pinnedPlaces.removeAll { it.id == id } }
        if (removed) {
            context?.let { saveToPreferences(it) }
            onPinsMutated?.invoke()
        }
        return removed
    }

    fun clearAll(context: android.content.Context? = null) {
        // Clearing invokes no hook.
        synchronized(pinnedPlaces) {
            pinnedPlaces.clear()
        }
        context?.let { saveToPreferences(it) }
    }

    fun count(): Int = synchronized(pinnedPlaces) { pinnedPlaces.size }

    fun saveToPreferences(ctx: android.content.Context) {
        runCatching {
            val prefs = ctx.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            // getPinnedPlaces locks the same monitor again, which JVM monitors allow. Holding the
            // lock across the snapshot and apply() keeps a concurrent mutation from coming between
            // them. runCatching swallows any failure.
            synchronized(pinnedPlaces) {
                val json = serializeToJson(getPinnedPlaces())
                prefs.edit().putString(KEY_PINNED_PLACES, json).apply()
            }
        }
    }

    fun loadFromPreferences(ctx: android.content.Context) {
        runCatching {
            val prefs = ctx.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            // When nothing is stored, the in-memory list is left untouched.
            val json = prefs.getString(KEY_PINNED_PLACES, null) ?: return@runCatching
            val list = deserializeFromJson(json)
            synchronized(pinnedPlaces) {
                // Parsing happens before the lock is taken. Pins added before this call are then
                // discarded and replaced by the stored ones.
                pinnedPlaces.clear()
                pinnedPlaces.addAll(list)
            }
        }
    }
}
