/*
 * Runs one collection of a source flow with a persisted cache in front of it. If a key is given
 * and a stored list decodes, that list is replayed into the shared proxy flow. Otherwise the
 * source flow is collected through CollectingFlowCollector, which records and forwards each item,
 * and the result is written back afterwards. Both paths fill itemsReceived and set the completion
 * flag.
 */
package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

internal class CachedFlowOfCalculation<T>(
    private val cacheKey: String?,
    private val flowCache: FlowCache,
    private val itemSerializer: KSerializer<T>,
    private val itemsReceived: MutableList<T>,
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val flow: Flow<T>,
    private val proxyFlow: MutableSharedFlow<T>,
    private val collectionLock: Mutex,
) {
    suspend operator fun invoke() {
        Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
        Log.d("FlowCache", "Reading cached items for key $cacheKey")

        // A null key and any read exception both give null, so a corrupt or unreadable entry leads
        // to a fresh collection instead of failing the call.
        val cachedItems: List<T>? = try {
            if (cacheKey != null) {
                withContext(Dispatchers.IO) {
                    ReadCachedItems(flowCache, cacheKey, itemSerializer).invoke()
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
            null
        }

        if (cachedItems == null) {
            Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")

            flow.collect(CollectingFlowCollector(collectionLock, itemsReceived, proxyFlow))
        } else {
            Log.d("FlowCache", "Replaying cached items for key $cacheKey")
            // This path returns early, so a cache hit is never written back.
            for (item in cachedItems) {
                proxyFlow.emit(item)
            }
            itemsReceived.addAll(cachedItems)
            streamCompletedFlow.value = true
            return
        }
        // The flag is set before the write, so completion does not wait on the database, and a
        // failed write below is only logged.
        streamCompletedFlow.value = true

        try {
            if (cacheKey != null) {
                Log.d("FlowCache", "Writing cached items for key $cacheKey")
                withContext(Dispatchers.IO) {
                    WriteCachedItems(flowCache, cacheKey, itemsReceived, itemSerializer).invoke()
                }
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
        }
    }
}
