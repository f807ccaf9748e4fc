/*
 * Forwards each item from either a stored list or a live source flow into one shared proxy flow,
 * keeping its own copy of what was sent. A key with a readable entry is replayed; otherwise the
 * source is collected once and the gathered list is stored under that key. Either path ends by
 * setting streamCompleted.
 */
package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Executes the caching/replay strategy.
 *
 * When the cache contains no entry for [cacheKey], the underlying [flow] is actually collected and every
 * emission is accumulated into [itemsReceived] under the shared [collectionLock]. The collected list is then
 * persisted to the database so later collectors can replay it. When a cache entry exists, its contents are emitted
 * directly (bypassing [flow]) and used to populate [itemsReceived].
 */
private class CachedFlowBlock(
    private val cacheKey: String?,
    private val cache: FlowCache,
    private val itemsReceived: MutableList<Any?>,
    private val streamCompleted: MutableStateFlow<Boolean>,
    private val flow: Flow<Any?>,
    private val proxyFlow: MutableSharedFlow<Any?>,
    private val collectionLock: Mutex
) {
    @Suppress("UNCHECKED_CAST")
    suspend inline operator fun <reified T : Any> invoke() {
        Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
        Log.d("FlowCache", "Reading cached items for key $cacheKey")

        // A null key skips the read, and any read exception counts as a miss, so both cases fall
        // through to live collection.
        val cachedItems: List<Any?>? = try {
            if (cacheKey != null) {
                cache.readListOfId<T>(cacheKey)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
            null
        }

        if (cachedItems == null) {
            Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")

            // collect suspends until the source finishes; if the source throws, the exception
            // propagates, so streamCompleted stays false and nothing is written.
            flow.collect { emitted ->
                collectionLock.withLock {
                    // Record the item, then forward it to the proxy flow.
                    itemsReceived.add(emitted)
                    // The emit happens while collectionLock is held, so if proxyFlow suspends
                    // here, the lock stays held until the emit resumes.
                    proxyFlow.emit(emitted)
                }
            }
            streamCompleted.value = true

            // Persist the collected list for future subscribers
            if (cacheKey != null) {
                try {
                    Log.d("FlowCache", "Writing cached items for key $cacheKey")
                    // The cast relies on every emission having been added as type T; a write
                    // failure is only logged.
                    cache.writeListOfId<T>(cacheKey, itemsReceived as List<T>)
                } catch (e: Exception) {
                    Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
                }
            }
        } else {
            Log.d("FlowCache", "Replaying cached items for key $cacheKey")

            // Emit cached items one by one.
            cachedItems.forEach { proxyFlow.emit(it) }
            itemsReceived.addAll(cachedItems)
            streamCompleted.value = true
        }
    }
}
