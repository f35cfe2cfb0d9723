/*
 * Hosts a full-screen WebView that loads the bundled UI page and keeps it supplied with host
 * state. Snapshots from the actions object are turned into JSON, cached, and pushed into the page
 * through a global script function once the page has finished loading. Calls to refreshState are
 * coalesced onto one background worker, and a delivery is skipped when its JSON matches the last
 * one sent. The page calls back through an inner bridge object, which drops blank arguments and
 * posts most actions to the main thread. start must be called after construction to load the page,
 * and destroy stops the worker and tears down the view.
 */
package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pure WebView host for the Spatial Glass UI served from file:///android_asset/ui/.
 *
 * State snapshots are generated on a background thread and delivered to the page via
 * evaluateJavascript on the main thread. The exposed `DmsNative` bridge lets the page
 * request state and invoke host actions (tab select, Emnet pull, dialler, directions, etc.).
 */
class SpatialGlassWebShell(
    private val activity: Activity,
    private val actions: SpatialGlassHostActions,
) {
    /**
     * Assigned once in init; callers attach this view to their own layout.
     */
    val webView: WebView

    /**
     * A single thread builds snapshots one at a time, in submission order. Being a daemon, it does
     * not hold the process open.
     */
    private val stateExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "SpatialGlassStateWorker").apply { isDaemon = true }
        }

    /**
     * Set to true on the main thread in onPageFinished and read from the worker and bridge
     * threads, so it is volatile for visibility.
     */
    @Volatile
    private var pageLoaded = false

    /**
     * Holds the most recent sanitized snapshot. It stays empty until refreshLatestSnapshotCache
     * first runs, and it is written from the caller of start, from the worker and from the bridge
     * thread.
     */
    @Volatile
    private var latestStateJson: String = ""

    /**
     * The last payload handed to the page; deliverStateJsonOnUi compares against it to skip
     * identical states.
     */
    @Volatile
    private var lastDeliveredJson: String = ""

    /**
     * True while a refresh task is submitted but has not yet started. A burst of ten refreshState
     * calls in that window therefore produces one task, or two if one call lands after the flag
     * clears.
     */
    private val refreshQueued = AtomicBoolean(false)

    init {
        webView =
            WebView(activity).apply {
                layoutParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                // Uses the same two colours as updateSurfaceColor, picked from the theme at
                // construction, so the surface matches before the page paints.
                setBackgroundColor(
                    Color.parseColor(if (StitchThemeManager.isDark) "#020810" else "#EEF4FF"),
                )
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                overScrollMode = View.OVER_SCROLL_NEVER
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                with(settings) {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = true
                    allowContentAccess = true
                    setSupportZoom(false)
                    builtInZoomControls = false
                    displayZoomControls = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    cacheMode = WebSettings.LOAD_DEFAULT
                }
                webViewClient =
                    object : WebViewClient() {
                        // Returning true cancels the navigation. Only URLs under the asset ui
                        // folder load inside the view, and a null request yields an empty URL,
                        // which is blocked.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?,
                        ): Boolean {
                            val url = request?.url?.toString().orEmpty()
                            return !url.startsWith("file:///android_asset/ui/")
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // The flag is set before delivery so that refreshes finishing
                            // afterwards also deliver. A cached snapshot goes straight to the
                            // page; with an empty cache, a refresh is scheduled instead.
                            pageLoaded = true
                            val payload = latestStateJson
                            if (payload.isNotBlank()) {
                                deliverStateJsonOnUi(payload)
                            } else {
                                refreshState()
                            }
                        }
                    }
                // The name must match what the page calls and what destroy removes.
                addJavascriptInterface(NativeBridge(), "DmsNative")
            }
    }

    fun updateSurfaceColor(isDark: Boolean) {
        // Any failure, for example on an already destroyed view, is swallowed.
        runCatching {
            webView.setBackgroundColor(
                Color.parseColor(if (isDark) "#020810" else "#EEF4FF"),
            )
        }
    }

    fun start() {
        // The snapshot is built synchronously on the caller's thread before loading, so
        // onPageFinished and getInitialStateJson find the cache filled.
        refreshLatestSnapshotCache()
        webView.loadUrl(ASSET_INDEX_URL)
    }

    /**
     * Runs on whichever thread calls it: the caller of start, the worker, or the bridge thread.
     * The sanitized JSON is both cached and returned.
     */
    fun refreshLatestSnapshotCache(): String {
        val snapshot = actions.buildHostSnapshot()
        val json = sanitizeJsLiteral(SpatialGlassStateBuilder.buildStateJson(snapshot))
        latestStateJson = json
        return json
    }

    fun refreshState() {
        // Only the caller that flips the flag from false to true submits a task; the others return
        // at once.
        if (!refreshQueued.compareAndSet(false, true)) return
        // The outer catch covers execute being rejected after shutdownNow, and the inner one
        // covers a failing snapshot build. Both clear the flag so a failed attempt does not leave
        // later calls returning early.
        runCatching {
            stateExecutor.execute {
                runCatching {
                    // The flag clears before the build starts, so a call that arrives during the
                    // build queues one more run and picks up changes this run may miss.
                    refreshQueued.set(false)
                    val json = refreshLatestSnapshotCache()
                    // Checking on the worker avoids posting unchanged state to the main thread.
                    // deliverStateJsonOnUi checks again, because lastDeliveredJson can change
                    // before the posted block runs.
                    if (pageLoaded && json != lastDeliveredJson) {
                        activity.runOnUiThread { deliverStateJsonOnUi(json) }
                    }
                }.onFailure { refreshQueued.set(false) }
            }
        }.onFailure { refreshQueued.set(false) }
    }

    fun emitNativeEvent(eventName: String, jsonPayload: String) {
        // Events raised before the page loads are dropped, not queued.
        if (!pageLoaded) return
        val safeEvt = JsonUtils.escapeJson(eventName)
        // The event name is escaped into a double-quoted string, while the payload is inserted as
        // a raw script expression, so it must be valid JSON. For example, ("sync", {"ok":true})
        // runs window.onDmsNativeEvent("sync", {"ok":true}).
        val safeJson = sanitizeJsLiteral(jsonPayload)
        activity.runOnUiThread {
            runCatching {
                webView.evaluateJavascript(
                    "window.onDmsNativeEvent && window.onDmsNativeEvent(\"$safeEvt\", $safeJson);",
                    null,
                )
            }
        }
    }

    fun handleBackPress(onUnhandled: () -> Unit) {
        if (!pageLoaded) {
            onUnhandled()
            return
        }
        runCatching {
            // evaluateJavascript reports the script result JSON-encoded, so only the string "true"
            // counts as consumed. "false", "null" or any other result calls onUnhandled.
            webView.evaluateJavascript(
                "(function(){ return Boolean(window.__handleDmsBack && window.__handleDmsBack()); })();",
            ) { result ->
                val consumed = result == "true"
                if (!consumed) {
                    activity.runOnUiThread { onUnhandled() }
                }
            }
        }.onFailure { onUnhandled() }
    }

    fun destroy() {
        // shutdownNow interrupts a running snapshot build and drops queued ones; a later
        // refreshState is then rejected and caught.
        runCatching { stateExecutor.shutdownNow() }
        runCatching {
            // The interface is removed and the view detached before it is stopped and destroyed.
            webView.removeJavascriptInterface("DmsNative")
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.destroy()
        }
    }

    // Skips delivery when the page already has this exact state.
    private fun deliverStateJsonOnUi(json: String) {
        // This check runs on the main thread, where the comparison and the assignment are not
        // interleaved with other deliveries.
        if (json == lastDeliveredJson) return
        // The payload is recorded before evaluation, so a failed evaluation still counts as
        // delivered.
        lastDeliveredJson = json
        runCatching {
            webView.evaluateJavascript(
                "window.__applyDmsState && window.__applyDmsState($json);",
                null,
            )
        }
    }

    /**
     * WebView calls these methods on its own background thread. Most actions are posted to the
     * main thread, but the string-returning methods and several submit and refresh calls run
     * directly on the bridge thread, so those actions must tolerate that.
     */
    inner class NativeBridge {
        @JavascriptInterface
        fun getInitialStateJson(): String =
            latestStateJson.ifBlank { refreshLatestSnapshotCache() }

        @JavascriptInterface
        fun getCodebookJson(lang: String?): String =
            SpatialGlassStateBuilder.buildCodebookJson(lang ?: StitchThemeManager.currentLang)

        @JavascriptInterface
        fun selectTab(tab: String?) {
            // Arguments are trimmed, and a blank value ends the call without invoking the action;
            // later methods repeat this pattern.
            val clean = tab?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onSelectTab(clean) }
        }

        @JavascriptInterface
        fun setThemeMode(mode: String?) {
            val clean = mode?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onSetThemeMode(clean) }
        }

        @JavascriptInterface
        fun setLanguage(lang: String?) {
            val clean = lang?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onSetLanguage(clean) }
        }

        @JavascriptInterface
        fun triggerEmnetPull() {
            activity.runOnUiThread { actions.onTriggerEmnetPull() }
        }

        @JavascriptInterface
        fun refreshLocation() {
            activity.runOnUiThread { actions.onRefreshLocation() }
        }

        @JavascriptInterface
        fun dialHotline(number: String?) {
            val clean = number?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onDialHotline(clean) }
        }

        @JavascriptInterface
        fun openDirections(lat: Double, lon: Double, label: String?) {
            // Coordinates are passed on as given, and a null label becomes an empty string.
            activity.runOnUiThread { actions.onOpenDirections(lat, lon, label.orEmpty()) }
        }

        @JavascriptInterface
        fun dismissBanner(text: String?) {
            activity.runOnUiThread { actions.onDismissBanner(text.orEmpty()) }
        }

        /**
         * The result is returned synchronously to the page's script, which waits until the action
         * returns.
         */
        @JavascriptInterface
        fun searchGeoDistricts(): String = actions.onSearchGeoDistricts()

        @JavascriptInterface
        fun searchGeoDs(districtPcode: String?): String =
            actions.onSearchGeoDs(districtPcode.orEmpty())

        @JavascriptInterface
        fun searchGeoGn(dsPcode: String?): String =
            actions.onSearchGeoGn(dsPcode.orEmpty())

        @JavascriptInterface
        fun searchGeoQuery(query: String?): String =
            actions.onSearchGeoQuery(query.orEmpty())

        @JavascriptInterface
        fun addPinnedPlace(
            label: String?,
            gnPcode: String?,
            gnName: String?,
            dsName: String?,
            districtName: String?,
            lat: Double,
            lon: Double,
        ) {
            // A pin without a name or a GN is ignored, like the blank arguments of the other calls.
            if (label.isNullOrBlank() || gnPcode.isNullOrBlank()) return
            // Name fields other than label and gnPcode may be null and reach the action as empty
            // strings.
            activity.runOnUiThread {
                actions.onAddPinnedPlace(
                    label.orEmpty(),
                    gnPcode.orEmpty(),
                    gnName.orEmpty(),
                    dsName.orEmpty(),
                    districtName.orEmpty(),
                    lat,
                    lon,
                )
            }
        }

        @JavascriptInterface
        fun removePinnedPlace(pinId: String?) {
            val clean = pinId?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onRemovePinnedPlace(clean) }
        }

        @JavascriptInterface
        fun submitIncidentReport(jsonPayload: String?) {
            val clean = jsonPayload?.trim().orEmpty()
            if (clean.isEmpty()) return
            // This is invoked on the bridge thread, not posted to the main thread.
            actions.onSubmitIncidentReport(clean)
        }

        @JavascriptInterface
        fun pickReportPhoto() {
            activity.runOnUiThread { actions.onPickReportPhoto() }
        }

        @JavascriptInterface
        fun captureReportPhoto() {
            activity.runOnUiThread { actions.onCaptureReportPhoto() }
        }

        @JavascriptInterface
        fun clearReportPhotos() {
            activity.runOnUiThread { actions.onClearReportPhotos() }
        }

        @JavascriptInterface
        fun submitAidRequest(jsonPayload: String?) {
            val clean = jsonPayload?.trim().orEmpty()
            if (clean.isEmpty()) return
            actions.onSubmitAidRequest(clean)
        }

        @JavascriptInterface
        fun submitAidPledge(jsonPayload: String?) {
            val clean = jsonPayload?.trim().orEmpty()
            if (clean.isEmpty()) return
            actions.onSubmitAidPledge(clean)
        }

        @JavascriptInterface
        fun startGoogleSignIn() {
            activity.runOnUiThread { actions.onStartGoogleSignIn() }
        }

        @JavascriptInterface
        fun signOut() {
            activity.runOnUiThread { actions.onSignOut() }
        }

        @JavascriptInterface
        fun submitOnboarding(jsonPayload: String?) {
            val clean = jsonPayload?.trim().orEmpty()
            if (clean.isEmpty()) return
            actions.onSubmitOnboarding(clean)
        }

        @JavascriptInterface
        fun openFieldWorkspace() {
            activity.runOnUiThread { actions.onOpenFieldWorkspace() }
        }

        @JavascriptInterface
        fun refreshFieldWorkspace() {
            // This is invoked directly on the bridge thread.
            actions.onRefreshFieldWorkspace()
        }

        @JavascriptInterface
        fun selectMission(missionId: String?) {
            val clean = missionId?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onSelectMission(clean) }
        }

        @JavascriptInterface
        fun submitMissionCheckin(missionId: String?, statusCode: String?, note: String?) {
            // None of these arguments is checked for blankness; nulls become empty strings.
            actions.onSubmitMissionCheckin(missionId.orEmpty(), statusCode.orEmpty(), note.orEmpty())
        }

        @JavascriptInterface
        fun submitGnDecision(citizenId: String?, decision: String?, notes: String?, votersPage: String?) {
            // Arguments are forwarded as empty strings when null, with no blank check, on the
            // bridge thread.
            actions.onSubmitGnDecision(
                citizenId.orEmpty(),
                decision.orEmpty(),
                notes.orEmpty(),
                votersPage.orEmpty(),
            )
        }

        @JavascriptInterface
        fun submitShelterSync() {
            // This is invoked directly on the bridge thread.
            actions.onSubmitShelterSync()
        }

        @JavascriptInterface
        fun setTransportTier(tierName: String?) {
            val clean = tierName?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onSetTransportTier(clean) }
        }

        @JavascriptInterface
        fun flushOutbox() {
            // This is invoked directly on the bridge thread.
            actions.onFlushOutbox()
        }

        @JavascriptInterface
        fun checkAppUpdate(force: Boolean) {
            activity.runOnUiThread { actions.onCheckAppUpdate(force) }
        }

        @JavascriptInterface
        fun downloadApk(url: String?) {
            val clean = url?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onDownloadApk(clean) }
        }

        @JavascriptInterface
        fun forceRefreshAll() {
            activity.runOnUiThread { actions.onForceRefreshAll() }
        }

        @JavascriptInterface
        fun refreshPinnedPlace(pinId: String?) {
            val clean = pinId?.trim().orEmpty()
            if (clean.isEmpty()) return
            activity.runOnUiThread { actions.onRefreshPinnedPlace(clean) }
        }

        @JavascriptInterface
        fun requestAppPermissions() {
            activity.runOnUiThread { actions.onRequestAppPermissions() }
        }
    }

    // U+2028 and U+2029 would break a JavaScript source literal, so they are escaped.
    private fun sanitizeJsLiteral(json: String): String {
        return json
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }

    companion object {
        /**
         * The URL-loading filter in the client checks the same folder prefix, so moving the page
         * means changing both.
         */
        const val ASSET_INDEX_URL = "file:///android_asset/ui/index.html"
    }
}
