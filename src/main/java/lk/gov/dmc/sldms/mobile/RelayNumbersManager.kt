/*
 * Keeps a list of relay phone numbers in memory and in an encrypted SharedPreferences cache, and
 * decides which numbers the app sends to and accepts replies from. Numbers come in three ways:
 * fetchAndVerifyRelayNumbers does an HTTP GET, checks the Ed25519 signature against a pinned key,
 * then persists through saveCache; saveSignedRelayNumbers and saveVerifiedContextRelayNumbers
 * build a cache that expires in 48 hours. Reads try inMemoryRelayNumbers first, then the manual
 * override, then the loaded cache, then latestSwarmContextRelayNumbers. loadCache memoizes into
 * inMemoryCache, so only clearCache, saveCache or clearInMemoryState change what later reads see.
 * JSON is read with regex helpers and written as hand-built strings.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone

object RelayNumbersManager {
    /**
     * When non-null, this list wins over the override and the cache in both read methods. In this
     * object it is only ever reset, by clearInMemoryState.
     */
    @Volatile
    var inMemoryRelayNumbers: List<String>? = null

    private const val PREFS_NAME = "sldms_relay_numbers_secure_prefs"
    private const val KEY_ENCRYPTED_CACHE = "relay_numbers_cache_enc"
    private const val KEY_MANUAL_OVERRIDE = "relay_numbers_manual_override_enc"
    private const val KEY_FETCHED_AT_MS = "relay_numbers_fetched_at_ms"
    private const val KEY_EXPIRES_AT_MS = "relay_numbers_expires_at_ms"
    private const val KEY_VERSION = "relay_numbers_version"
    private const val KEY_PINNED_PUBKEY = "relay_numbers_pinned_pubkey"

    /**
     * That is 21,600,000 ms, compared in shouldRefresh against the stored fetch time.
     */
    const val REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L // 6 hours

    /**
     * Memo of the last saved or loaded cache. loadCache returns it without touching prefs, and the
     * next version number is derived from it.
     */
    @Volatile
    private var inMemoryCache: RelayNumbersCache? = null

    /**
     * The last list stored by either save method. It is the fallback when no Context is given or
     * when the override and the cache give nothing.
     */
    @Volatile
    var latestSwarmContextRelayNumbers: List<String> = emptyList()

    /**
     * Allow-list that saveVerifiedContextRelayNumbers checks incoming numbers against, together
     * with the numbers already cached.
     */
    @Volatile
    var signedRelayNumbers: Set<String> = emptySet()

    /**
     * The in-memory fields are set before the null-Context return, so they apply even without a
     * Context. With a Context, an empty list wipes the persisted cache. Otherwise list position
     * becomes priority, so index 0 gets priority 1.
     */
    fun saveSignedRelayNumbers(context: Context?, numbers: List<String>) {
        val cleanNumbers = numbers
        signedRelayNumbers = cleanNumbers.toSet()
        latestSwarmContextRelayNumbers = cleanNumbers
        if (context == null) return
        if (cleanNumbers.isEmpty()) {
            clearCache(context)
        } else {
            val nowMs = System.currentTimeMillis()
            val entries = cleanNumbers.mapIndexed { index, number ->
                RelayNumberEntry(
                    number = number,
                    region = "LK",
                    priority = index + 1
                )
            }
            // Example: a memo at version 5 gives 6. With no memo, the result is 2.
            val nextVersion = (inMemoryCache?.version ?: 1L) + 1L
            // Seconds, not milliseconds: 48*60*60 = 172,800 s. Example: now = 1,000,000,000 ms
            // gives 1,000,000 + 172,800 = 1,172,800 s.
            val expiresAtUnix = (nowMs / 1000L) + (48L * 60L * 60L)
            val savedCache = RelayNumbersCache(
                numbers = entries,
                version = nextVersion,
                expiresAt = "",
                expiresAtUnix = expiresAtUnix,
                fetchedAtMs = nowMs,
                signature = "edge-envelope-v1",
                dmsPubkey = "14440b45000e42a1a8f1ec7ebd1cb0785fa8d7497b9d02cd6688fde15b0fa2f8",
                isExpired = false
            )
            // saveCache also replaces inMemoryCache, so the next loadCache returns this object
            // without decrypting.
            saveCache(context, savedCache)
        }
    }

    /**
     * Stored prefs are left untouched, so the next loadCache decrypts the persisted cache again.
     */
    fun clearInMemoryState() {
        signedRelayNumbers = emptySet()
        inMemoryCache = null
        latestSwarmContextRelayNumbers = emptyList()
        inMemoryRelayNumbers = null
    }

    /**
     * A missing or zero timestamp, as left by clearCache, forces a refresh. Example: fetched at
     * 1,000 ms and now 21,601,000 ms gives a difference of exactly 21,600,000, so the result is
     * true. A clock set backwards gives a negative difference and false.
     */
    fun shouldRefresh(context: Context): Boolean {
        val fetchedAtMs = getPrefs(context).getLong(KEY_FETCHED_AT_MS, 0L)
        if (fetchedAtMs <= 0L) return true
        return System.currentTimeMillis() - fetchedAtMs >= REFRESH_INTERVAL_MS
    }

    fun getPrimaryRelayNumber(context: Context?): String? {
        // If the list is set but empty, this returns null rather than falling through to the
        // override or cache.
        inMemoryRelayNumbers?.let { return it.firstOrNull() }
        if (context == null) {
            return latestSwarmContextRelayNumbers.firstOrNull()
        }
        val override = getManualOverrideNumber(context)
        if (override.isNotBlank()) {
            return override
        }
        val cache = loadCache(context)
        if (cache.numbers.isNotEmpty()) {
            return cache.numbers[0].number
        }
        return latestSwarmContextRelayNumbers.firstOrNull()
    }

    /**
     * Builds an ordered list without duplicates. The override comes first, then cache entries in
     * stored order, skipping blanks and exact-string repeats. isExpired is not consulted here.
     * Swarm numbers are added only when both sources gave nothing.
     */
    fun getTrustedRelayNumbers(context: Context?): List<String> {
        inMemoryRelayNumbers?.let { return it }
        if (context == null) {
            return latestSwarmContextRelayNumbers
        }
        val trusted = mutableListOf<String>()
        val override = getManualOverrideNumber(context)
        if (override.isNotBlank()) {
            trusted.add(override)
        }
        val cache = loadCache(context)
        cache.numbers.forEach { entry ->
            if (entry.number.isNotBlank() && !trusted.contains(entry.number)) {
                trusted.add(entry.number)
            }
        }
        if (trusted.isEmpty() && latestSwarmContextRelayNumbers.isNotEmpty()) {
            trusted.addAll(latestSwarmContextRelayNumbers)
        }
        return trusted
    }

    /**
     * Replies are expected from exactly the same set the app trusts.
     */
    fun getExpectedReplyNumbers(context: Context?): List<String> {
        return getTrustedRelayNumbers(context)
    }

    /**
     * Both sides go through normalizePhone, so "+94 77 123 4567" matches a stored "0771234567".
     * With no trusted numbers, every sender is rejected.
     */
    fun isTrustedRelaySender(context: Context, senderNumber: String): Boolean {
        val trusted = getTrustedRelayNumbers(context)
        if (trusted.isEmpty()) return false
        val cleanSender = normalizePhone(senderNumber)
        return trusted.any { trustedNum -> normalizePhone(trustedNum) == cleanSender }
    }

    /**
     * Keeps digits and '+', then swaps the 94 country prefix for 0. Example: "+94 77-123-4567"
     * becomes "+94771234567", then "0771234567". "94771234567" (length 11 > 9) also becomes
     * "0771234567". Short strings such as "947" stay unchanged.
     */
    fun normalizePhone(phone: String): String {
        val cleaned = phone.filter { it.isDigit() || it == '+' }
        return when {
            // Unlike the bare "94" case, this branch has no length check.
            cleaned.startsWith("+94") -> "0" + cleaned.substring(3)
            cleaned.startsWith("94") && cleaned.length > 9 -> "0" + cleaned.substring(2)
            else -> cleaned
        }
    }

    /**
     * The input is trimmed. A blank value deletes the override; otherwise it is stored encrypted
     * through RelayCrypto. apply() updates the in-memory prefs at once and writes to disk later.
     */
    fun setManualOverrideNumber(context: Context, number: String) {
        val cleanNum = number.trim()
        val prefs = getPrefs(context)
        if (cleanNum.isBlank()) {
            prefs.edit().remove(KEY_MANUAL_OVERRIDE).apply()
        } else {
            val enc = RelayCrypto.encrypt(cleanNum)
            prefs.edit().putString(KEY_MANUAL_OVERRIDE, enc).apply()
        }
    }

    fun getManualOverrideNumber(context: Context): String {
        val prefs = getPrefs(context)
        // A missing key yields "". A decrypted value that trims to blank also counts as no
        // override in the read methods.
        val enc = prefs.getString(KEY_MANUAL_OVERRIDE, null) ?: return ""
        return RelayCrypto.decrypt(enc).trim()
    }

    fun clearManualOverrideNumber(context: Context) {
        getPrefs(context).edit().remove(KEY_MANUAL_OVERRIDE).apply()
    }

    /**
     * The manual override survives this. With the memo nulled, the next loadCache finds no stored
     * cache and memoizes an empty one.
     */
    fun clearCache(context: Context) {
        inMemoryCache = null
        getPrefs(context).edit()
            .remove(KEY_ENCRYPTED_CACHE)
            .remove(KEY_FETCHED_AT_MS)
            .remove(KEY_EXPIRES_AT_MS)
            .remove(KEY_VERSION)
            .apply()
    }

    /**
     * Keeps only numbers that match already-signed relay numbers
     * and stores them in the cache.
     */
    fun saveVerifiedContextRelayNumbers(context: Context?, rawNumbers: List<String>) {
        // Numbers already in the cache count as signed, so they can be validated again after
        // signedRelayNumbers has been cleared. With a Context, loadCache may decrypt prefs here.
        val signed = if (context != null) signedRelayNumbers + loadCache(context).numbers.map { it.number } else signedRelayNumbers
        // Matching is by exact string after trimming, with no phone normalization. distinct keeps
        // the first occurrence. Example: [" 0771234567", "0771234567", "123"] with signed
        // {"0771234567"} gives ["0771234567"].
        val validated = rawNumbers
            .map { it.trim() }
            .filter { it.length >= 7 && it in signed }
            .distinct()
        latestSwarmContextRelayNumbers = validated
        if (context == null) return

        // When nothing passes, the persisted cache is wiped rather than kept.
        if (validated.isEmpty()) {
            clearCache(context)
            return
        }

        val nowMs = System.currentTimeMillis()
        val entries = validated.mapIndexed { index, number ->
            RelayNumberEntry(number = number, region = "LK", priority = index + 1)
        }
        val nextVersion = (inMemoryCache?.version ?: 1L) + 1L
        val expiresAtUnix = (nowMs / 1000L) + (48L * 60L * 60L)
        // Signature and key text are carried over from the memo when one exists, so the entry
        // keeps whatever provenance strings the previous cache had.
        val updated = RelayNumbersCache(
            numbers = entries,
            version = nextVersion,
            expiresAt = "",
            expiresAtUnix = expiresAtUnix,
            fetchedAtMs = nowMs,
            signature = inMemoryCache?.signature ?: "swarm_verified_sim",
            dmsPubkey = inMemoryCache?.dmsPubkey ?: "14440b45000e42a1a8f1ec7ebd1cb0785fa8d7497b9d02cd6688fde15b0fa2f8",
            isExpired = false
        )
        saveCache(context, updated)
    }

    /**
     * Blocking network I/O; Android throws NetworkOnMainThreadException if this runs on the main
     * thread. Network and HTTP errors come back as failures, and so do verification errors. The
     * cache is persisted only when verification succeeds.
     */
    fun fetchAndVerifyRelayNumbers(
        context: Context,
        dmsUrl: String = "https://h1.relay.example",
        pinnedPubkey: String = "14440b45000e42a1a8f1ec7ebd1cb0785fa8d7497b9d02cd6688fde15b0fa2f8",
        timeoutMs: Int = 6000
    ): Result<RelayNumbersCache> {
        // trimEnd prevents a double slash when dmsUrl ends with '/'.
        val endpoint = dmsUrl.trimEnd('/') + "/api/v1/emnet/relay-numbers"
        var conn: HttpURLConnection? = null
        val linkResult = try {
            conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "SL-DMS-Mobile/3.1.2")
            
            val code = conn.responseCode
            // On a non-2xx status the error body is read so it can go into the exception message.
            val inputStream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, which yields an empty body.
            val body = inputStream?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()
            
            if (code in 200..299) {
                Result.success(body)
            } else {
                Result.failure(IOException("HTTP error $code from $endpoint: $body"))
            }
        } catch (e: Exception) {
            // conn is still null if URL parsing or openConnection threw.
            conn?.disconnect()
            Result.failure(e)
        }

        // mapCatching produces Result<Result<RelayNumbersCache>>, and getOrElse unwraps it. A
        // transport failure becomes the returned failure; otherwise the inner verifyRes is
        // returned as is. An exception thrown by saveCache is also caught and returned as a
        // failure.
        return linkResult.mapCatching { json ->
            val verifyRes = verifyAndParseRelayNumbers(json, pinnedPubkey)
            if (verifyRes.isSuccess) {
                val cache = verifyRes.getOrThrow()
                saveCache(context, cache)
            }
            verifyRes
        }.getOrElse { Result.failure(it) }
    }

    /**
     * Order: key extraction and pin check, then field parsing, then signature check, then expiry.
     * Any thrown exception is turned into a failure.
     */
    fun verifyAndParseRelayNumbers(
        json: String,
        pinnedPubkey: String
    ): Result<RelayNumbersCache> {
        return try {
            val jsonStr = json.trim()
            if (jsonStr.isEmpty()) {
                return Result.failure(IllegalArgumentException("Empty response JSON"))
            }

            // The hex field is preferred, with base64url as a fallback. If both are absent, the
            // result is an empty array, which fails the 32-byte check.
            val dmsPubKeyHex = extractJsonStringField(jsonStr, "dms_pubkey_hex").ifEmpty {
                bytesToHex(base64UrlToBytes(extractJsonStringField(jsonStr, "dms_pubkey")))
            }
            val dmsPubKeyBytes = hexToBytes(dmsPubKeyHex)
            if (dmsPubKeyBytes.size != 32) {
                return Result.failure(SecurityException("Invalid or missing DMS public key in response"))
            }
            // A blank pin skips the comparison. A 64-character pin is read as hex and anything
            // else as base64.
            if (pinnedPubkey.isNotBlank()) {
                val pinnedBytes = if (pinnedPubkey.length == 64) {
                    hexToBytes(pinnedPubkey)
                } else {
                    base64UrlToBytes(pinnedPubkey)
                }
                if (!dmsPubKeyBytes.contentEquals(pinnedBytes)) {
                    return Result.failure(SecurityException("DMS public key does not match pinned key"))
                }
            }

            // A missing or non-numeric version defaults to 1.
            val version = extractJsonLongField(jsonStr, "version", 1L)
            val expiresAt = extractJsonStringField(jsonStr, "expires_at")
            val expiresAtUnixSec = extractJsonLongField(jsonStr, "expires_at_unix", 0L)
            // The ISO string takes precedence over seconds. Example: 100 s becomes 100000 ms.
            val expiresAtIsoMs = parseIso8601ToMs(expiresAt)
            val expiresAtMs = if (expiresAtIsoMs > 0L) expiresAtIsoMs else expiresAtUnixSec * 1000L

            // Entries come back sorted by priority, region and number, and the signed payloads are
            // built in that order. The signer must therefore serialize the same sorted order.
            val numbers = parseRelayNumberEntries(jsonStr)

            val signatureHex = extractJsonStringField(jsonStr, "signature_hex").ifEmpty {
                bytesToHex(base64UrlToBytes(extractJsonStringField(jsonStr, "signature")))
            }
            val signatureBytes = hexToBytes(signatureHex)
            
            val numbersSigHex = extractJsonStringField(jsonStr, "numbers_signature_hex").ifEmpty {
                bytesToHex(base64UrlToBytes(extractJsonStringField(jsonStr, "numbers_signature")))
            }
            val numbersSigBytes = hexToBytes(numbersSigHex)

            // Verification
            var verified = false
            // 1. Primary: Canonical payload verification
            if (signatureBytes.size == 64) {
                // The signed bytes must match exactly: fields in the order numbers, version,
                // expires_at, with no whitespace and values inserted as-is. expires_at is the raw
                // string, not the unix seconds.
                val canonical = buildCanonicalPayload(numbers, version, expiresAt)
                verified = verifyEd25519(canonical.toByteArray(Charsets.UTF_8), signatureBytes, dmsPubKeyBytes)
            }
            // 2. Secondary: Fallback Numbers array verification
            if (!verified && numbersSigBytes.size == 64) {
                // This fallback signs only the numbers array, so version and expiry are not
                // covered by it.
                val numbersPayload = buildNumbersPayload(numbers)
                verified = verifyEd25519(numbersPayload.toByteArray(Charsets.UTF_8), numbersSigBytes, dmsPubKeyBytes)
            }

            if (!verified) {
                return Result.failure(SecurityException("Ed25519 signature verification failed for relay numbers"))
            }

            val nowMs = System.currentTimeMillis()
            // 0 means unknown expiry and never counts as expired. Example: expiresAtMs = 1,000 and
            // now = 2,000 gives true. An expired list is still returned as success, with the flag
            // set.
            val isExpired = expiresAtMs in 1..<nowMs

            // expiresAtUnix holds seconds, so the division truncates. Example: 172,800,999 ms
            // becomes 172,800.
            val cache = RelayNumbersCache(
                numbers = numbers,
                version = version,
                expiresAt = expiresAt,
                expiresAtUnix = expiresAtMs / 1000L,
                fetchedAtMs = nowMs,
                signature = signatureHex,
                dmsPubkey = dmsPubKeyHex,
                isExpired = isExpired
            )
            Result.success(cache)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The memo is set before encrypting. KEY_EXPIRES_AT_MS is stored in milliseconds, derived from
     * the seconds field. KEY_FETCHED_AT_MS is the value shouldRefresh reads.
     */
    fun saveCache(context: Context, cache: RelayNumbersCache) {
        inMemoryCache = cache
        val rawJson = serializeCache(cache)
        val enc = RelayCrypto.encrypt(rawJson)
        getPrefs(context).edit()
            .putString(KEY_ENCRYPTED_CACHE, enc)
            .putLong(KEY_FETCHED_AT_MS, cache.fetchedAtMs)
            .putLong(KEY_EXPIRES_AT_MS, cache.expiresAtUnix * 1000L)
            .putLong(KEY_VERSION, cache.version)
            .apply()
    }

    /**
     * A memoized cache is returned with its isExpired flag as computed at load or save time; it is
     * not recomputed on later calls. Empty results are memoized too.
     */
    fun loadCache(context: Context): RelayNumbersCache {
        inMemoryCache?.let { return it }
        
        val prefs = getPrefs(context)
        val enc = prefs.getString(KEY_ENCRYPTED_CACHE, null) ?: return RelayNumbersCache().also { inMemoryCache = it }
        if (enc.isBlank()) return RelayNumbersCache().also { inMemoryCache = it }
        
        val rawJson = RelayCrypto.decrypt(enc)
        if (rawJson.isBlank()) return RelayNumbersCache().also { inMemoryCache = it }
        
        val cache = deserializeCache(rawJson)
        val nowMs = System.currentTimeMillis()
        // Example: expiresAtUnix = 100 gives 100,000 ms, earlier than now, so expired. 0 is never
        // expired.
        val isExpired = cache.expiresAtUnix > 0 && cache.expiresAtUnix * 1000L < nowMs
        
        val finalCache = cache.copy(isExpired = isExpired)
        inMemoryCache = finalCache
        return finalCache
    }

    /**
     * Uses the application context, so any Context passed in reaches the same private prefs file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // -------------------------------------------------------------------------
    // Payload & JSON helpers
    // -------------------------------------------------------------------------

    fun buildCanonicalPayload(numbers: List<RelayNumberEntry>, version: Long, expiresAt: String): String {
        val sb = StringBuilder()
        sb.append("{\"numbers\":[")
        numbers.forEachIndexed { i, num ->
            if (i > 0) sb.append(",")
            sb.append("{\"number\":\"${num.number}\",\"region\":\"${num.region}\",\"priority\":${num.priority}}")
        }
        sb.append("],")
        sb.append("\"version\":$version,")
        sb.append("\"expires_at\":\"$expiresAt\"}")
        return sb.toString()
    }

    /**
     * Same entry format as the canonical payload, but only the bare array.
     */
    fun buildNumbersPayload(numbers: List<RelayNumberEntry>): String {
        val sb = StringBuilder()
        sb.append("[")
        numbers.forEachIndexed { i, num ->
            if (i > 0) sb.append(",")
            sb.append("{\"number\":\"${num.number}\",\"region\":\"${num.region}\",\"priority\":${num.priority}}")
        }
        sb.append("]")
        return sb.toString()
    }

    /**
     * Read back by deserializeCache with the same regex helpers. Fields are inserted without
     * escaping, and numbers goes last.
     */
    fun serializeCache(cache: RelayNumbersCache): String {
        val sb = StringBuilder()
        sb.append("{")
        sb.append("\"version\":${cache.version},")
        sb.append("\"expires_at\":\"${cache.expiresAt}\",")
        sb.append("\"expires_at_unix\":${cache.expiresAtUnix},")
        sb.append("\"fetched_at_ms\":${cache.fetchedAtMs},")
        sb.append("\"signature\":\"${cache.signature}\",")
        sb.append("\"dms_pubkey\":\"${cache.dmsPubkey}\",")
        sb.append("\"numbers\":[")
        cache.numbers.forEachIndexed { i, num ->
            if (i > 0) sb.append(",")
            sb.append("{\"number\":\"${num.number}\",\"region\":\"${num.region}\",\"priority\":${num.priority}}")
        }
        sb.append("]")
        sb.append("}")
        return sb.toString()
    }

    /**
     * Missing fields fall back to defaults. isExpired is left false here because loadCache
     * recomputes it.
     */
    fun deserializeCache(json: String): RelayNumbersCache {
        val version = extractJsonLongField(json, "version", 1L)
        val expiresAt = extractJsonStringField(json, "expires_at")
        val expiresAtUnix = extractJsonLongField(json, "expires_at_unix", 0L)
        val fetchedAtMs = extractJsonLongField(json, "fetched_at_ms", 0L)
        val sig = extractJsonStringField(json, "signature")
        val pub = extractJsonStringField(json, "dms_pubkey")
        val numbers = parseRelayNumberEntries(json)
        return RelayNumbersCache(
            numbers = numbers,
            version = version,
            expiresAt = expiresAt,
            expiresAtUnix = expiresAtUnix,
            fetchedAtMs = fetchedAtMs,
            signature = sig,
            dmsPubkey = pub,
            isExpired = false
        )
    }

    /**
     * The lazy match ends at the first ']'. If no "numbers" array is found, the whole JSON is
     * scanned for flat objects. Objects with a blank number are skipped. Region defaults to "LK"
     * and priority to 1; a negative priority does not match the digit pattern, so it also becomes
     * 1. Example: priorities [2, 1] come back in the order [1, 2].
     */
    fun parseRelayNumberEntries(json: String): List<RelayNumberEntry> {
        val entries = mutableListOf<RelayNumberEntry>()
        val numbersArrayMatch = Regex("\"numbers\"\\s*:\\s*\\[(.*?)\\]", RegexOption.DOT_MATCHES_ALL).find(json)
        val arrStr = numbersArrayMatch?.groupValues?.get(1) ?: json
        
        // Find objects starting with { and ending with }
        val objMatches = Regex("\\{[^{}]*\\}").findAll(arrStr)
        objMatches.forEach { match ->
            val objStr = match.value
            val number = extractJsonStringField(objStr, "number")
            if (number.isNotBlank()) {
                val region = extractJsonStringField(objStr, "region").ifEmpty { "LK" }
                val priorityMatch = Regex("\"priority\"\\s*:\\s*([0-9]+)").find(objStr)
                val priority = priorityMatch?.groupValues?.get(1)?.toIntOrNull() ?: 1
                entries.add(RelayNumberEntry(number, region, priority))
            }
        }
        return entries.sortedWith(compareBy({ it.priority }, { it.region }, { it.number }))
    }

    fun extractJsonStringField(json: String, fieldName: String): String {
        val regex = Regex("\"$fieldName\"\\s*:\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"")
        val match = regex.find(json)
        return match?.groupValues?.get(1)?.replace("\\\"", "\"")
            ?.replace("\\\\", "\\")
            ?.replace("\\n", "\n")
            ?.replace("\\r", "\r")
            ?.replace("\\t", "\t")
            ?: ""
    }

    /**
     * Only unsigned digit runs match. "1.5" reads as 1, while negative, quoted or overflowing
     * values give defaultVal.
     */
    fun extractJsonLongField(json: String, fieldName: String, defaultVal: Long = 0L): Long {
        val regex = Regex("\"$fieldName\"\\s*:\\s*([0-9]+)")
        val match = regex.find(json)
        return match?.groupValues?.get(1)?.toLongOrNull() ?: defaultVal
    }

    /**
     * The first pattern takes a literal Z and reads the time as UTC. On ParseException the offset
     * pattern is tried instead. A result of 0 tells callers there is no usable ISO expiry.
     */
    fun parseIso8601ToMs(iso: String): Long {
        if (iso.isBlank()) return 0L
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.parse(iso)?.time ?: 0L
        } catch (e: Throwable) {
            try {
                val sdfFallback = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                sdfFallback.parse(iso)?.time ?: 0L
            } catch (e2: Throwable) {
                0L
            }
        }
    }

    /**
     * These 12 bytes go in front of the raw 32-byte key to form the 44-byte X.509 encoding that
     * KeyFactory accepts.
     */
    val ED25519_DER_PREFIX = byteArrayOf(
        0x30.toByte(), 0x2A.toByte(), 0x30.toByte(), 0x05.toByte(),
        0x06.toByte(), 0x03.toByte(), 0x2B.toByte(), 0x65.toByte(),
        0x70.toByte(), 0x03.toByte(), 0x21.toByte(), 0x00.toByte()
    )

    /**
     * Sizes are checked before anything else. The platform's JCA provider runs first. Any
     * throwable, such as a missing Ed25519 algorithm, falls back to Ed25519Verify.verify. A
     * signature that is simply wrong returns false and does not reach the fallback.
     */
    fun verifyEd25519(messageBytes: ByteArray, signatureBytes: ByteArray, publicKeyBytes: ByteArray): Boolean {
        if (signatureBytes.size != 64 || publicKeyBytes.size != 32) return false
        return try {
            val spki = ByteArray(12 + 32)
            System.arraycopy(ED25519_DER_PREFIX, 0, spki, 0, 12)
            System.arraycopy(publicKeyBytes, 0, spki, 12, 32)

            val keySpec = X509EncodedKeySpec(spki)
            val keyFactory = KeyFactory.getInstance("Ed25519")
            val publicKey = keyFactory.generatePublic(keySpec)
            val signature = Signature.getInstance("Ed25519")
            signature.initVerify(publicKey)
            signature.update(messageBytes)
            signature.verify(signatureBytes)
        } catch (e: Throwable) {
            Ed25519Verify.verify(messageBytes, signatureBytes, publicKeyBytes)
        }
    }

    /**
     * An odd length or any non-hex pair gives an empty array, which callers reject through their
     * size checks. Example: "abc" gives an empty array, and "0a1b" gives [10, 27].
     */
    fun hexToBytes(hex: String): ByteArray {
        val cleanHex = hex.trim()
        if (cleanHex.length % 2 != 0) return ByteArray(0)
        val bytes = ByteArray(cleanHex.length / 2)
        for (i in cleanHex.indices step 2) {
            bytes[i / 2] = cleanHex.substring(i, i + 2).toIntOrNull(16)?.toByte() ?: return ByteArray(0)
        }
        return bytes
    }

    /**
     * Lowercase, two digits per byte. Example: byte -1 gives "ff".
     */
    fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The URL-safe alphabet is tried first, then the standard one. If neither decodes, the result
     * is an empty array.
     */
    fun base64UrlToBytes(str: String): ByteArray {
        val cleanStr = str.trim()
        if (cleanStr.isEmpty()) return ByteArray(0)
        return try {
            Base64.getUrlDecoder().decode(cleanStr)
        } catch (e: Throwable) {
            try {
                Base64.getDecoder().decode(cleanStr)
            } catch (e2: Throwable) {
                ByteArray(0)
            }
        }
    }
}
