/*
 * Replays the items cached under a key into a shared proxy flow or, when nothing is cached,
 * collects the source flow and then stores the result under that key. Reading happens on
 * Dispatchers.IO, and a missing key skips the cache entirely. On a miss, the source flow is
 * collected through a CollectedItemsSink that receives collectionLock, itemsReceived and
 * proxyFlow. Either path sets streamCompletedFlow to true only after every item has gone to the
 * proxy.
 */
package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Calculates the cached flow, emitting items from cache if available, or collecting from the source flow otherwise.
 */
internal suspend inline fun <reified T : Any> FlowCache.calculateCachedFlow(
    cacheKey: String?,
    itemsReceived: MutableList<T>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    flow: Flow<T>,
    proxyFlow: MutableSharedFlow<T>,
    collectionLock: Mutex
) {
    Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey") // Log the start of the collection process

    // Determine if we have currently cached items associated with the cache key
    // No cache key means nothing is read from or written to the cache
    Log.d("FlowCache", "Reading cached items for key $cacheKey") // Log attempt to read cached items
    // A read failure is handled like a miss, so a broken cache entry gets rebuilt from the source
    // flow instead of aborting the call.
    val cachedItems = try {
        if (cacheKey != null) {
            withContext(Dispatchers.IO) {
                readListOfId<T>(cacheKey)
            }
        } else {
            null
        }
    } catch (exception: Exception) {
        Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", exception) // Log any exception that occurs
        null
    }

    // An empty cached list counts as a hit: nothing is emitted, and the stream is still marked
    // complete.
    if (cachedItems != null) {
        Log.d("FlowCache", "Replaying cached items for key $cacheKey") // Log successful retrieval of cached items
        // We do! Run through the list of cached items and emit them
        for (cachedItem in cachedItems) {
            proxyFlow.emit(cachedItem)
        }
        // Items are added only after all of them have been emitted, so itemsReceived holds nothing
        // from the cache until the replay has finished.
        itemsReceived.addAll(cachedItems)
        streamCompletedFlow.value = true
    } else {
        Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow") // Log that no cached items were found
        // We do not! Collect from the flow
        flow.collect(
            CollectedItemsSink(
                collectionLock,
                itemsReceived,
                proxyFlow
            )
        )
        // This is set before the cache write, so completion is signalled even if the write is slow
        // or throws.
        streamCompletedFlow.value = true // Mark the stream as completed

        if (cacheKey != null) {
            // With a cache key, save into cache
            try {
                Log.d("FlowCache", "Writing cached items for key $cacheKey") // Log attempt to write cached items
                withContext(Dispatchers.IO) {
                    // Writes whatever itemsReceived holds after collection. A write failure is
                    // only logged, and the items already emitted are unaffected.
                    writeListOfId(cacheKey, itemsReceived) // Write items to cache
                }
            } catch (exception: Exception) {
                Log.w("FlowCache", "Failed to write cached items for key $cacheKey", exception) // Log any exception during caching
            }
        }
    }
}
