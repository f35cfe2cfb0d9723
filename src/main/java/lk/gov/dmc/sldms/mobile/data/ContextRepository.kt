package lk.gov.dmc.sldms.mobile.data

import java.util.concurrent.atomic.AtomicReference

class ContextRepository {

    /**
     * Atomic, so threads reading and replacing the context see a whole reference without locking.
     */
    private val cachedContextRef = AtomicReference<PublicContext?>(null)

    /** Returns the cached context or null */
    fun getCachedContext(): PublicContext? {
        return cachedContextRef.get()
    }

    /** Updates the in-memory cache */
    fun updateContext(context: PublicContext) {
        cachedContextRef.set(context)
    }

    /** Clears the in-memory cache */
    fun clearContext() {
        cachedContextRef.set(null)
    }

    /** Checks if cached context exists, was updated within maxAgeSeconds and is not marked stale */
    fun isFresh(maxAgeSeconds: Long = 900L): Boolean {
        val current = cachedContextRef.get() ?: return false
        val now = System.currentTimeMillis() / 1000L
        val age = now - current.freshness.updatedAtUnix
        // An age outside 0..maxAgeSeconds fails, so a timestamp ahead of the device clock is never
        // fresh. With the default, age 900 passes and 901 fails.
        return age in 0..maxAgeSeconds && !current.freshness.isStale
    }

    /** Creates an empty placeholder PublicContext */
    fun createEmptyContext(place: ResolvedPlace?, sourceNode: String = ""): PublicContext {
        // Stamped with the current time, so isFresh reports it fresh at once.
        return PublicContext(
            place = place,
            alerts = emptyList(),
            freshness = FreshnessMetadata(

                updatedAtUnix = System.currentTimeMillis() / 1000L,
                isStale = false,
                sourceNode = sourceNode
            )
        )
    }
}
