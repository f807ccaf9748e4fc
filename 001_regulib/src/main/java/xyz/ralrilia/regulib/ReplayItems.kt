/*
 * Sends a cached stream's items into a subscriber's producer channel. If the upstream has
 * completed, every cached item is sent in order. Otherwise a coroutine in the cache's collection
 * scope forwards live items from the proxy flow until completion is signalled, then any cached
 * items beyond the forwarded count are sent.
 */
package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun ProducerScope<Any?>.replayItems(
    streamCompletedFlow: MutableStateFlow<Boolean>,
    cacheKey: String,
    itemsReceived: List<Any?>,
    flowCache: FlowCache,
    proxyFlow: MutableSharedFlow<Any?>
) {
    val emissionLock = Mutex()

    if (streamCompletedFlow.value) {
        // If the stream has already completed, replay all items
        Log.d("FlowCache", "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items")
        itemsReceived.forEach { item ->
            emissionLock.withLock {
                channel.send(item)
            }
        }
    } else {
        Log.d("FlowCache", "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come")

        val alreadyEmittedItems = mutableListOf<Any?>()

        // First, subscribe to the new items
        val itemCollectionJob = flowCache.collectionCoroutineScope.launch {
            proxyFlow.collect { item ->
                emissionLock.withLock {
                    channel.send(item)
                    alreadyEmittedItems.add(item)
                }
            }
        }

        // Wait for the stream to complete
        // The collector is stopped and joined before its list size is read, so no item is added
        // while the tail is chosen; it is stopped too if this subscriber stops waiting.
        try {
            streamCompletedFlow.waitForTrue()
        } finally {
            itemCollectionJob.cancelAndJoin()
        }

        // The tail is chosen by count alone: with 3 items forwarded and 5 cached, items at indexes
        // 3 and 4 are sent.
        if (alreadyEmittedItems.size < itemsReceived.size) {
            // Send the cached items the collector has not emitted yet
            itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size).forEach { item ->
                channel.send(item)
            }
        }
    }
}
