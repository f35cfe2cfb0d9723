package lk.gov.dmc.sldms.mobile

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import lk.gov.dmc.sldms.mobile.core.SwarmClient
import lk.gov.dmc.sldms.mobile.data.OfflinePlaceResolver

object PublicContextManager {

    // ── State (read on any thread; updates go through a counter check) ──────

    @Volatile
    private var currentContext: PublicContextResponse? = null

    @Volatile
    private var isFetching: Boolean = false

    @Volatile
    private var isOffline: Boolean = false

    /** Latest error from a fetch attempt, if any. */
    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    private var lastFetchedLat: Double? = null

    @Volatile
    private var lastFetchedLon: Double? = null

    @Volatile
    private var offlineRelativeTime: String? = null

    // ── Offline mock (takes priority when set) ──

    /**
     * When set, fetch methods return this mock response instead of calling the network.
     */
    var mockContext: PublicContextResponse? = null

    // ── Request sequencing (race condition mitigation) ──────────────────────

    /**
     * Monotonically increasing request ID. Each fetch increments it and
     * keeps the new value. When the network call completes, the shared state
     * is updated ONLY if that ID is still the latest — otherwise the response
     * is treated as stale (e.g. from panning to a new location before the old
     * response arrived) and only handed to the callback.
     */
    private val requestSeq = AtomicLong(0L)

    // ── Core fetch ───────────────────────────────────────────────────────────

    private fun fetchContextInternal(
        lat: Double,
        lon: Double,
        baseUrl: String,
        onComplete: ((Result<PublicContextResponse>) -> Unit)?
    ) {
        // Mock path — synchronous.
        mockContext?.let { mock ->
            lastFetchedLat = lat; lastFetchedLon = lon
            isOffline = false
            offlineRelativeTime = null
            // The mock path runs the callback on the caller's thread and leaves currentContext and
            // requestSeq unchanged.
            onComplete?.invoke(Result.success(mock))
            return
        }

        // Assign this request an ID (invalidates any pending earlier one).
        val mySeq = requestSeq.incrementAndGet()
        isFetching = true

        Thread {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 6.9271
            // always becomes "6.927100" in the query.
            val latStr = "%.6f".format(Locale.US, lat)
            val lonStr = "%.6f".format(Locale.US, lon)
            val endpoint = "/api/v1/public/context?lat=$latStr&lon=$lonStr"

            // Use the default client instance and point it at baseUrl when a
            // non-default node is given. executeRequestWithFailover falls
            // through to other nodes automatically.
            val client = SwarmClient.getDefaultInstance()
            // The client is only re-pointed when baseUrl is non-blank and differs from the default
            // node; a blank baseUrl keeps the client's current node.
            if (!baseUrl.isBlank() && baseUrl != "https://node1.example") {
                client.setActiveNodeUrl(baseUrl)
            }

            try {
                val response = client.executeRequestWithFailover(endpoint)
                // Both flags must hold, so any status other than 200, even another 2xx, goes to
                // the offline fallback.
                if (response.success && response.statusCode == 200) {
                    val rawContext = parseContextJson(response.body)
                    // Fill in the query from the request (and the place's pcode)
                    // where the response leaves it out.
                    val responded = rawContext.query?.lat ?: lat
                    val respondedLon = rawContext.query?.lon ?: lon
                    // When the response has no query gn, the place's own pcode is used instead.
                    val respondedGn = rawContext.query?.gn ?: rawContext.place.gn.pcode
                    val context = rawContext.copy(
                        query = ContextQuery(lat = responded, lon = respondedLon, gn = respondedGn)
                    )

                    // Offline cache: persist the successful response.
                    client.cacheContext(lat, lon, response.body, context.place.updatedAt)
                    // Teach the offline resolver this place so it can answer
                    // nearest-place queries later without the network.
                    OfflinePlaceResolver.learnFromOnlinePlace(lat, lon, context.place)

                    // A newer request was issued while we were waiting: leave the state alone.
                    if (mySeq < requestSeq.get()) {
                        // Stale responses are still cached and taught to the offline resolver
                        // above; only the shared state and listeners are skipped.
                        onComplete?.invoke(Result.success(context))
                        return@Thread
                    }

                    // Reached only when no newer request was issued since this one started.
                    currentContext = context
                    lastFetchedLat = lat; lastFetchedLon = lon
                    lastError = null
                    isFetching = false
                    isOffline = false
                    offlineRelativeTime = null
                    notifyListeners()
                    onComplete?.invoke(Result.success(context))
                } else {
                    val errorMsg = response.errorMessage
                        ?: "HTTP ${response.statusCode} from Swarm"
                    handleOfflineContextFallback(mySeq, lat, lon, client, Exception(errorMsg), onComplete)
                }
            } catch (e: Exception) {
                // Parsing happens inside this try, so a malformed body also ends in the offline
                // fallback.
                handleOfflineContextFallback(mySeq, lat, lon, client, e, onComplete)
            }
        }.start()
    }

}
