package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

import java.util.Locale

/**
 * SL-DMS Mobile App Auto-Update Checker.
 *
 * Queries the active Hx Swarm Node (falling back to the other known nodes) for
 * `GET /api/v1/mobile/apks`, parses the published release metadata of the
 * Citizen Reporting App (versionCode, versionName, size, SHA-256, downloadUrl)
 * and compares it with the installed version code.
 *
 * If a newer version is discovered, this helper can show an update dialog with
 * the version details and package size, and open the download URL via an Intent.
 */
object AppUpdateChecker {

    const val CITIZEN_PACKAGE_NAME = ""
    const val CITIZEN_APK_FILENAME = "sldms-mobile.apk"

    // Minimum 15 minutes between automatic remote checks.
    const val CHECK_THROTTLE_MS: Long = 15L * 60L * 1000L

    @Volatile
    var lastCheckedAtMs: Long = 0L

    @Volatile
    var latestUpdate: PublishedApkInfo? = null

    /**
     * Injectable test clock for deterministic throttle validation.
     * Defaults to `System.currentTimeMillis`; tests override for time travel.
     */
    @Volatile
    var clockMs: () -> Long = { System.currentTimeMillis() }

    fun resetForTests() {
        clockMs = { System.currentTimeMillis() }
        lastCheckedAtMs = 0L
        latestUpdate = null
    }

    data class PublishedApkInfo(
        val packageName: String,
        val filename: String,
        val versionCode: Int,
        val versionName: String,
        val sizeBytes: Long,
        val sha256: String,
        val downloadUrl: String,
    )

    data class UpdateCheckResult(
        val updateAvailable: Boolean,
        val currentVersionCode: Int,
        val latestApk: PublishedApkInfo?,
        val throttled: Boolean = false,
        val error: String? = null,
    )

    /**
     * Parse `GET /api/v1/mobile/apks` response into a candidate Citizen APK entry.
     *
     * Supported payload shapes:
     * - `{"apks":[{...}]}`
     * - `{"items":[{...}]}`
     * - `{"releases":[{...}]}`
     * - `{"citizen":{...}}`
     * - `{"mobile":{...}}`
     * - top-level single APK object `{"versionCode":2,...}`
     * - top-level array `[{...}]`
     */
    fun parseApksResponse(rawJson: String, baseUrl: String): PublishedApkInfo? {
        if (rawJson.isBlank()) return null
        val cleanBase = baseUrl.trimEnd('/')
        val root = try {
            JsonAst.JsonParser.parse(rawJson)
        } catch (_: Throwable) {
            return null
        }

        val candidates = mutableListOf<JsonAst.JsonNode.ObjectNode>()
        when (root) {
            is JsonAst.JsonNode.ArrayNode -> {
                for (item in root.list) {
                    item.asObject()?.let { candidates.add(it) }
                }
            }
            is JsonAst.JsonNode.ObjectNode -> {
                // Named arrays
                val arr = root.getArray("apks")
                    ?: root.getArray("items")
                    ?: root.getArray("releases")
                if (arr != null) {
                    for (item in arr.list) item.asObject()?.let { candidates.add(it) }
                } else {
                    // Named citizen objects or top-level single
                    val citizenNode = root.getObject("citizen") ?: root.getObject("mobile")
                    if (citizenNode != null) {
                        candidates.add(citizenNode)
                    } else {
                        candidates.add(root)
                    }
                }
            }
            else -> return null
        }

        return candidates
            .mapNotNull { obj -> toPublishedApkInfo(obj, cleanBase) }
            .filter { info ->
                // Prefer package/file names matching the Citizen app channel.
                // If payload omits names, still treat single APK as candidate.
                info.packageName.equals(CITIZEN_PACKAGE_NAME, ignoreCase = true) ||
                    info.filename.equals(CITIZEN_APK_FILENAME, ignoreCase = true) ||
                    (info.filename.contains("", ignoreCase = true) &&
                        !info.filename.contains("relay", ignoreCase = true)) ||
                    (info.filename.contains("citizen", ignoreCase = true) &&
                        info.filename.endsWith(".apk", ignoreCase = true))
            }
            .maxByOrNull { it.versionCode }
    }

    private fun toPublishedApkInfo(obj: JsonAst.JsonNode.ObjectNode, cleanBase: String): PublishedApkInfo? {
        val pkg = (obj.getString("package_name") ?: obj.getString("packageName") ?: "").trim()
        val fname = (obj.getString("filename") ?: obj.getString("file_name") ?: obj.getString("name") ?: "").trim()

        val vCode = obj.getInt("version_code") ?: obj.getInt("versionCode")
            ?: (obj.getString("version_code") ?: obj.getString("versionCode"))?.toIntOrNull()
            ?: return null

        val vName = (obj.getString("version_name") ?: obj.getString("versionName") ?: obj.getString("version") ?: vCode.toString()).trim()
        val size = obj.getDouble("size_bytes")?.toLong() ?: obj.getDouble("sizeBytes")?.toLong() ?: obj.getDouble("bytes")?.toLong() ?: 0L
        val sha = (obj.getString("sha256") ?: obj.getString("sha_256") ?: "").trim()
        val rawUrl = (obj.getString("download_url") ?: obj.getString("downloadUrl") ?: obj.getString("url") ?: obj.getString("path") ?: "").trim()

        val resolvedUrl = when {
            rawUrl.startsWith("http://", ignoreCase = true) || rawUrl.startsWith("https://", ignoreCase = true) -> rawUrl
            rawUrl.startsWith("/") -> "$cleanBase$rawUrl"
            rawUrl.isNotBlank() -> "$cleanBase/$rawUrl"
            fname.isNotBlank() -> "$cleanBase/api/v1/mobile/apks/$fname"
            else -> "$cleanBase/api/v1/mobile/apks/$CITIZEN_APK_FILENAME"
        }

        return PublishedApkInfo(
            packageName = pkg.ifBlank { CITIZEN_PACKAGE_NAME },
            filename = fname.ifBlank { CITIZEN_APK_FILENAME },
            versionCode = vCode,
            versionName = vName,
            sizeBytes = size,
            sha256 = sha,
            downloadUrl = resolvedUrl,
        )
    }

    /**
     * Fetch `/api/v1/mobile/apks` from the active Swarm Node (then the other known
     * nodes) and determine if a newer released version is available.
     */
    fun checkForUpdate(
        baseUrl: String = SwarmNodeRouter.getActiveBaseUrl(),
        currentVersionCode: Int = 313,
        force: Boolean = false,
        transport: AuthHttpTransport = AuthManager.httpTransport,
        timeoutMs: Int = 6000,
    ): UpdateCheckResult {
        val now = clockMs()
        if (!force && lastCheckedAtMs > 0L && (now - lastCheckedAtMs) < CHECK_THROTTLE_MS) {
            val cached = latestUpdate
            return UpdateCheckResult(
                updateAvailable = cached != null && cached.versionCode > currentVersionCode,
                currentVersionCode = currentVersionCode,
                latestApk = cached,
                throttled = true,
                error = null,
            )
        }

        val cleanBase = baseUrl.trimEnd('/')
        if (cleanBase.isBlank()) {
            return UpdateCheckResult(
                updateAvailable = false,
                currentVersionCode = currentVersionCode,
                latestApk = latestUpdate,
                throttled = false,
                error = "No active Hx Swarm URL configured",
            )
        }

        // Dynamic Hx Swarm Node routing: Primary active -> Fallback discovered nodes
        val candidates = (listOf(cleanBase) + SwarmNodeRouter.knownNodes)
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()

        var lastError: String? = null
        for (candidateBase in candidates) {
            try {
                val (status, body) = transport.execute(
                    method = "GET",
                    url = "$candidateBase/api/v1/mobile/apks",
                    headers = mapOf("Accept" to "application/json"),
                    body = null,
                    timeoutMs = timeoutMs,
                )
                if (status !in 200..299) {
                    lastError = "HTTP $status from /api/v1/mobile/apks"
                    continue
                }

                val parsed = parseApksResponse(body, candidateBase)
                if (parsed == null) {
                    lastError = "No Citizen APK entry in /api/v1/mobile/apks"
                    continue
                }

                lastCheckedAtMs = now
                val isNewer = parsed.versionCode > currentVersionCode
                latestUpdate = if (isNewer) parsed else null
                return UpdateCheckResult(
                    updateAvailable = isNewer,
                    currentVersionCode = currentVersionCode,
                    latestApk = parsed,
                    throttled = false,
                    error = null,
                )
            } catch (t: Throwable) {
                lastError = t.message ?: "Update check failed"
            }
        }

        lastCheckedAtMs = now
        return UpdateCheckResult(
            updateAvailable = false,
            currentVersionCode = currentVersionCode,
            latestApk = latestUpdate,
            throttled = false,
            error = lastError ?: "Update check failed",
        )
    }

    /**
     * Format user-facing banner text for non-blocking update notification.
     */
    fun formatUpdateBannerText(apk: PublishedApkInfo): String {
        return "${apk.versionName} (build ${apk.versionCode}) available — Tap to update"
    }

    /**
     * Run update check on a background thread and surface results on the main thread.
     */
    fun checkAsync(
        activity: Activity,
        force: Boolean = false,
        onResult: ((UpdateCheckResult) -> Unit)? = null,
    ) {
        val baseUrl = SwarmNodeRouter.getActiveBaseUrl(activity)
        Thread {
            val res = checkForUpdate(
                baseUrl = baseUrl,
                currentVersionCode = 313,
                force = force,
                transport = AuthManager.httpTransport,
                timeoutMs = 6000,
            )
            activity.runOnUiThread {
                onResult?.invoke(res)
            }
        }.start()
    }

    /**
     * Build and show the update dialog with version, package size and SHA-256 details.
     */
    fun showUpdateDialog(activity: Activity, apk: PublishedApkInfo) {
        try {
            val sizeText = if (apk.sizeBytes > 0) {
                val mb = apk.sizeBytes.toDouble() / (1024.0 * 1024.0)
                String.format(Locale.US, "\nPackage Size: %.2f MB", mb)
            } else {
                ""
            }
            val shaText = if (apk.sha256.length >= 12) {
                "\nSHA-256: ${apk.sha256.take(16)}"
            } else {
                ""
            }

            AlertDialog.Builder(activity)
                .setTitle("SL-DMS Update Available (v${apk.versionName})")
                .setMessage(
                    "A newer signed release of SL-DMS Citizen App is published on Hx Swarm.\n\n" +
                    "Installed: v3.1.2 (code 313)\n" +
                    "Available: v${apk.versionName} (code ${apk.versionCode})$sizeText$shaText"
                )
                .setPositiveButton("⬇️ Download & Update") { _, _ ->
                    launchApkDownload(activity, apk.downloadUrl)
                }
                .setNegativeButton("Later", null)
                .show()
        } catch (_: Throwable) {
            // If the dialog cannot be shown, safely no-op.
        }
    }

    /**
     * Open the release download URL via an ACTION_VIEW Intent.
     */
    fun launchApkDownload(activity: Activity, downloadUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            activity.startActivity(intent)
        } catch (_: Throwable) {
            // Graceful no-op if no handler is available
        }
    }
}
