/*
 * Wraps a source flow so that each invocation starts one background collection in the cache's
 * scope and returns a flow that replays that collection to subscribers. The collection step
 * receives a shared item list, a shared flow that replays every item, a completion flag and a
 * mutex. A subscriber either sends the finished list directly or, while the source is still
 * running, relays items from the shared flow. Once the flag turns true, it then sends any list
 * entries beyond the count it has already relayed.
 */
package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

class CachedFlowOf(
    private val flowCache: FlowCache,
    private val cacheKey: String,
    private val flow: Flow<Any?>,
) : (Pair<KClass<*>, String>) -> Flow<*> {
    /**
     * Each call creates fresh state and launches its own collection, so invoking twice collects
     * the source twice.
     */
    override fun invoke(it: Pair<KClass<*>, String>): Flow<*> {
        // lock on collection changes so we don't have to worry about concurrency
        val collectionLock = Mutex()
        // this list will hold the single collection of all items
        val itemsReceived = mutableListOf<Any?>()
        // for new subscribers to wait on
        val proxyFlow = MutableSharedFlow<Any?>(replay = Int.MAX_VALUE)
        // Subscribers pick their path by this flag and suspend on it until it becomes true.
        val streamCompletedFlow = MutableStateFlow(false)

        flowCache.collectionCoroutineScope.launch {
            CachedFlowOfCalculation(
                cacheKey = cacheKey,
                flowCache = flowCache,
                itemSerializer = Json.serializersModule.serializer(it.first.java).nullable,
                itemsReceived = itemsReceived,
                streamCompletedFlow = streamCompletedFlow,
                flow = flow,
                proxyFlow = proxyFlow,
                collectionLock = collectionLock,
            ).invoke()
        }

        // return a flow that emits the recorded items and waits for more
        val newProxyFlow = channelFlow {
            val emissionLock = Mutex() // to make sure that while the stream is collecting items, we don't emit out of order

            // Once complete, the recorded list is sent as it stands, and the shared flow is not
            // collected.
            if (streamCompletedFlow.value) {
                Log.d("FlowCache", "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items")

                for (item in itemsReceived) {
                    emissionLock.withLock {
                        send(item)
                    }
                }
            } else {
                Log.d("FlowCache", "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come")
                val alreadyEmittedItems = mutableListOf<Any?>()

                // The relay runs in the cache scope rather than in the channelFlow, so it is
                // cancelled explicitly below.
                val itemCollectionJob = flowCache.collectionCoroutineScope.launch {
                    proxyFlow.collect {
                        emissionLock.withLock {
                            send(it) // suspends while the channel's buffer is full
                            alreadyEmittedItems.add(it) // counted once sent; an unsent item is caught up below
                        }
                    }
                }

                // The relay is stopped after completion, so items produced before then reach the
                // subscriber through the shared flow; a subscriber that stops waiting stops it too.
                try {
                    streamCompletedFlow.waitForTrue()
                } finally {
                    itemCollectionJob.cancelAndJoin()
                }

                if (alreadyEmittedItems.size >= itemsReceived.size) {
                    // We have already emitted all the items, so we can just return
                    return@channelFlow
                } else {
                    // If 3 items were relayed and the list holds 5, indices 3 and 4 are sent from
                    // the list, so nothing is skipped or repeated.
                    for (i in alreadyEmittedItems.size ..< itemsReceived.size) {
                        send(itemsReceived[i])
                    }
                }
            }
        }

        return newProxyFlow
    }
}
