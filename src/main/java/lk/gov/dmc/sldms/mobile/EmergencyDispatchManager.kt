package lk.gov.dmc.sldms.mobile

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Gateway-first mesh dispatch that automatically falls back to SMS when ALL trusted
 * relay (gateway) numbers are unreachable via HTTP POST.
 */

object EmergencyDispatchManager {

    /** Max wall-clock for outage retry loop (per-request HTTP is shorter). */
    const val DATA_RETRY_WINDOW_MS = 60_000L
    /** Cap each HTTP attempt so several targets can be tried inside the window. */
    const val PER_ATTEMPT_HTTP_TIMEOUT_MS = 10_000

    const val EXTRA_REPORT_ID   = "extra_report_id"
    const val EXTRA_RELAY_NUMBER = "extra_relay_number"
    const val EXTRA_SMS_BODY    = "extra_sms_body"

    const val ACTION_REPORT_SMS_SENT      = "lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_SENT"
    const val ACTION_REPORT_SMS_DELIVERED = "lk.gov.dmc.sldms.mobile.ACTION_REPORT_SMS_DELIVERED"

    /** Unit tests / instrumentation: true=force online path, false=force offline; null=read [ConnectivityManager]. */
    @Volatile
    var networkConnectedOverride: Boolean? = null

    /**
     * True when the app should believe this device is on a network that can reach Swarm HTTP APIs.
     * [networkConnectedOverride] wins for deterministic tests. Without a [Context], assume offline.
     */
    fun isNetworkConnected(context: Context?): Boolean {
        networkConnectedOverride?.let { return it }
        if (context == null) return false
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            // Only the INTERNET capability is checked. A network that claims it but cannot reach a
            // server still counts as online.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Throwable) {
            // Any failure reading connectivity is treated as offline.
            false
        }
    }

    /**
     * Attempt dispatch: HTTP POST to mesh cluster first; fall back to SMS on ALL-gateway failure.
     *
     * Rapid retry (failover): tries across targets, pausing up to 2.5s between laps, until
     * [DATA_RETRY_WINDOW_MS] elapsed.
     *
     * @param onlineTransport Swappable HTTP layer.
     * @param smsTransport Swappable SMS gateway layer.
     * @param composerFallback Fallback that launches an SMS composer; only used if automatic
     *                          SMS sending is unavailable.
     * @param onProgress Optional hook for UI (1-based attempt, elapsedMs, windowMs).
     * @param onStatusUpdated Optional callback invoked on status transitions.
     */
    fun dispatchAutomatic(
        context: Context?,
        report: IncidentReport,
        onlineTransport: OnlineTransport = DefaultOnlineTransport,
        smsTransport: SmsTransport? = null,
        composerFallback: ComposerFallback? = null,
        dmsUrl: String = "https://node1.dispatch.example",
        onProgress: ((attemptNum: Int, elapsedMs: Long, windowMs: Long) -> Unit)? = null,
        onStatusUpdated: ((IncidentReport) -> Unit)? = null
    ): DispatchResult {
        // Mark the report QUEUED and save it to the outbox before any send attempt.
        report.status = "QUEUED"
        // The report is persisted as QUEUED before any network work, so an abort mid-dispatch
        // leaves it in the outbox.
        IncidentReportManager.saveToOutbox(context, report)
        onStatusUpdated?.invoke(report)

        val tier = SwarmNodeRouter.transportTier
        // Live connectivity (or the test override) decides whether HTTP is skipped. Being offline
        // is ignored when the tier is FORCE_DATA_HX_SWARM.
        val skipHttp = (!isNetworkConnected(context) && tier != SwarmNodeRouter.TransportTier.FORCE_DATA_HX_SWARM) ||
                tier == SwarmNodeRouter.TransportTier.FORCE_DIRECT_SMS_RELAY ||
                tier == SwarmNodeRouter.TransportTier.FORCE_PIGEON_MODE

        if (!skipHttp) {
            val now0 = SwarmNodeRouter.clockMs()
            var attempt = 0

            // If [dmsUrl] differs from the default, it takes precedence over the known node pool.
            val targets = when {
                // A non-default URL is tried on its own, and the node pool is ignored.
                dmsUrl != "https://node1.dispatch.example" -> listOf(dmsUrl)
                else -> {
                    val pool = SwarmNodeRouter.knownNodes.toList()
                    // An empty node pool falls back to the default URL, so the target list is
                    // never empty.
                    if (pool.isEmpty()) listOf(dmsUrl) else pool
                }
            }

            outer@ while (true) {
                for (targetUrl in targets) {
                    val now = SwarmNodeRouter.clockMs()
                    val elapsed = (now - now0).coerceAtLeast(0L)
                    // The attempt > 0 guard makes sure at least one HTTP attempt runs even if the
                    // clock already reads past the window. The window is checked before every
                    // target, so a lap can stop partway through.
                    if (attempt > 0 && elapsed >= DATA_RETRY_WINDOW_MS) break@outer
                    
                    attempt++
                    onProgress?.invoke(attempt, elapsed, DATA_RETRY_WINDOW_MS)

                    // Each attempt gets the time left in the window, capped at 10 s and floored at
                    // 500 ms. At elapsed 57,800 the timeout is 2,200 ms. At elapsed 59,900 it is
                    // 500 ms, so the last attempt can run slightly past the window.
                    val remaining = (DATA_RETRY_WINDOW_MS - elapsed).coerceAtLeast(500L)
                    val perTimeout = minOf(PER_ATTEMPT_HTTP_TIMEOUT_MS.toLong(), remaining).toInt()
                        .coerceAtLeast(500)
                    
                    val (ok, usedRef) = onlineTransport.sendReport(
                        report = report, 
                        dmsUrl = targetUrl, 
                        timeoutMs = perTimeout
                    )
                    if (ok) {
                        report.status = "SENT_API"
                        report.serverRef = usedRef
                        IncidentReportManager.saveToOutbox(context, report)
                        onStatusUpdated?.invoke(report)
                        return DispatchResult.SentApi(usedRef)
                    }
                }

                // After a full lap of targets, check if we have time to sleep & cycle.
                val now = SwarmNodeRouter.clockMs()
                val elapsed = (now - now0).coerceAtLeast(0L)
                if (elapsed >= DATA_RETRY_WINDOW_MS) break@outer
                
                // Pause up to 2.5s between laps.
                val sleepDur = minOf(2_500L, DATA_RETRY_WINDOW_MS - elapsed)
                if (sleepDur > 0L) {
                    try {
                        SwarmNodeRouter.sleepMs(sleepDur)
                    } catch (_: InterruptedException) {
                        break@outer
                    }
                }
                // Recheck after sleeping so a lap is not started once the window has run out.
                if (SwarmNodeRouter.clockMs() - now0 >= DATA_RETRY_WINDOW_MS) break@outer
            }
        }

        // Fallback to SMS gateway transports (either real Android telephony or mock/stub).
        val actualSmsTransport = smsTransport ?: if (context != null) {
            AndroidSmsTransport(context)
        } else null
        
        val frame = IncidentReportManager.encodeOfflineSmsFrame(report)

        // Record the frame in the local pigeon relay cache before SMS routing.
        val localPigeon = PigeonEnvelope.create(frame, 1)
        // The frame goes into the pigeon cache whether or not SMS is possible afterwards.
        PigeonRelayManager.ingestPigeon(localPigeon, "local-outbox", context)

        // Without a transport or SEND_SMS permission, control skips to the composer path.
        if (actualSmsTransport != null && actualSmsTransport.isPermissionGranted()) {
            // 1. Retrieve all trusted gateway/relay numbers.
            val relayNumbers = RelayNumbersManager.getTrustedRelayNumbers(context)
            // No configured gateways leaves the report QUEUED rather than FAILED_RETRY.
            if (relayNumbers.isEmpty()) {
                report.status = "QUEUED"
                report.lastError = "No relay gateways configured"
                IncidentReportManager.saveToOutbox(context, report)
                onStatusUpdated?.invoke(report)
                return DispatchResult.NoGateways("No relay gateways available in cache")
            }

            // 2. Try each trusted gateway sequentially for automatic failover until one succeeds or all fail.
            for ((index, gateway) in relayNumbers.withIndex()) {
                val sent = actualSmsTransport.sendSms(
                    destination = gateway,
                    text = frame,
                    reportId = report.id
                )
                // True only means the transport accepted the message. The carrier result arrives
                // later through handleSmsSentResult.
                if (sent) {
                    // Progress: successfully handed to the transport for this gateway.
                    val statusInfo = "SENT_SMS($gateway)"
                    report.status = statusInfo
                    report.targetRelay = gateway
                    // retryCount is the zero-based index of the gateway that accepted, e.g. 2 when
                    // the first two were refused.
                    report.retryCount = index
                    IncidentReportManager.saveToOutbox(context, report)
                    onStatusUpdated?.invoke(report)
                    return DispatchResult.SentSms(targetRelay = gateway, retryIndex = index)
                }
            }

            // 3. All trusted gateways failed.
            report.status = "FAILED_RETRY"
            report.lastError = "All ${relayNumbers.size} relay gateways failed to transmit SMS"
            IncidentReportManager.saveToOutbox(context, report)
            onStatusUpdated?.invoke(report)
            return DispatchResult.AllRelaysFailed(report.lastError)
        }

        // 4. Fallback manual launch using composer fallback transport if automatic sending is blocked.
        val actualComposer = composerFallback ?: if (context != null) {
            DefaultComposerFallback(context)
        } else null
        
        val primaryGateway = RelayNumbersManager.getPrimaryRelayNumber(context)
        // The composer is offered only to a non-blank primary gateway, never to the other relays.
        if (actualComposer != null && !primaryGateway.isNullOrBlank()) {
            val launched = actualComposer.launchComposer(primaryGateway, frame)
            if (launched) {
                report.status = "SENT_VIA_COMPOSER"
                report.targetRelay = primaryGateway
                IncidentReportManager.saveToOutbox(context, report)
                onStatusUpdated?.invoke(report)
                return DispatchResult.ComposerLaunched(primaryGateway)
            }
        }

        // 5. Fallback to permission required.
        report.status = "FAILED_RETRY"
        report.lastError = "SEND_SMS permission not granted and composer unavailable"
        IncidentReportManager.saveToOutbox(context, report)
        onStatusUpdated?.invoke(report)
        return DispatchResult.PermissionRequired(report.id)
    }

    /**
     * Handle result callback from the OS carrier SMS thread.
     * On failure, we automatically try the next gateway.
     */
    fun handleSmsSentResult(
        context: Context?,
        reportId: String,
        resultCode: Int,
        smsTransport: SmsTransport? = null,
        smsBodyOverride: String? = null
    ): IncidentReport? {
        // An unknown report id produces null and no retry.
        val report = IncidentReportManager.findReport(context, reportId) ?: return null
        
        if (resultCode == Activity.RESULT_OK) {
            // Handoff successful. Move status so we don't try again.
            if (report.status.startsWith("SENDING_SMS")) {
                report.status = "SENT_SMS(${report.targetRelay})"
                IncidentReportManager.saveToOutbox(context, report)
            }
            return report
        }

        // Failure path! Check if there's another trusted gateway to try.
        val gateways = RelayNumbersManager.getTrustedRelayNumbers(context)
        val currentIndex = gateways.indexOf(report.targetRelay)
        // When the stored relay is no longer in the trusted list, retry resumes at the first
        // entry.
        val nextIndex = if (currentIndex >= 0) currentIndex + 1 else 0
        
        if (nextIndex < gateways.size) {
            // Found another backup gateway! Try it immediately.
            val nextGateway = gateways[nextIndex]
            // A blank override counts as absent, and the frame is re-encoded from the report.
            val frame = smsBodyOverride?.takeIf { it.isNotBlank() }
                ?: IncidentReportManager.encodeOfflineSmsFrame(report)
            
            val actualSmsTransport = smsTransport ?: if (context != null) {
                AndroidSmsTransport(context)
            } else null
            
            // A null transport counts as not sent, which leads to FAILED_RETRY.
            val sent = actualSmsTransport?.sendSms(nextGateway, frame, report.id) == true
            if (sent) {
                report.status = "SENT_SMS($nextGateway)"
                report.targetRelay = nextGateway
                report.retryCount += 1
                IncidentReportManager.saveToOutbox(context, report)
                return report
            }
        }

        // All gateways failed or retry not possible. Mark report as failed.
        report.status = "FAILED_RETRY"
        report.lastError = "SMS carrier send failed (resultCode: $resultCode)"
        IncidentReportManager.saveToOutbox(context, report)
        return report
    }

    /**
     * Handle delivery receipt / SMS final status report.
     */
    fun handleSmsDeliveredResult(
        context: Context?,
        reportId: String,
        resultCode: Int
    ): IncidentReport? {
        val report = IncidentReportManager.findReport(context, reportId) ?: return null
        
        // A failed delivery receipt leaves the status as it was.
        if (resultCode == Activity.RESULT_OK) {
            report.status = "DELIVERED"
            IncidentReportManager.saveToOutbox(context, report)
        }
        return report
    }
}
