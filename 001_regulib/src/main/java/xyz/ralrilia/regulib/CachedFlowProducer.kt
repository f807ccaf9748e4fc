/*
 * Replays a cached stream to one new channel subscriber. If the stream is already complete, all
 * recorded items are sent in order. Otherwise a collector in the cache's scope forwards live proxy
 * items and counts them until the completion flag turns true. That collector is then cancelled and
 * joined, and any recorded items past that count are sent.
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

class CachedFlowProducer<T : Any>(
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val cacheKey: String,
    private val itemsReceived: List<T>,
    private val cache: FlowCache,
    private val proxyFlow: MutableSharedFlow<T>
) : suspend (ProducerScope<T>) -> Unit {
    /**
     * Must run inside a channel producer; it never closes the channel itself.
     */
    suspend fun ProducerScope<T>.produceItems() {
        val emissionLock: Mutex = Mutex()
        if (streamCompletedFlow.value) {
            Log.d(
                "FlowCache",
                "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items"
            )
            for (item in itemsReceived) {
                emissionLock.withLock {
                    this@produceItems.channel.send(item)
                }
            }
        } else {
            Log.d(
                "FlowCache",
                "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come"
            )

            // Only the size of this list is used: it is the index where the final catch-up send
            // resumes.
            val alreadyEmittedItems = mutableListOf<T>()

            // Start collecting future items
            val itemCollectionJob = cache.collectionCoroutineScope.launch {
                proxyFlow.collect { value ->
                    emissionLock.withLock {
                        this@produceItems.channel.send(value)
                        alreadyEmittedItems.add(value)
                    }
                }
            }

            // Wait for the stream to complete
            try {
                streamCompletedFlow.waitForTrue()
            } finally {
                // Cancel item collection & join, also when this subscriber stops waiting
                itemCollectionJob.cancelAndJoin()
            }

            // Send any items the collection job didn't emit
            if (alreadyEmittedItems.size < itemsReceived.size) {
                // For example, with 3 items forwarded live and 5 recorded, indices 3 and 4 are
                // sent; this assumes that itemsReceived follows proxyFlow's order.
                for (item in itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size)) {
                    this@produceItems.channel.send(item)
                }
            }
        }
    }

    override suspend fun invoke(scope: ProducerScope<T>) {
        val emissionLock = Mutex()

        // The flag is read once at subscription, and a completion that comes later is handled by
        // the else branch.
        if (streamCompletedFlow.value) {
            Log.d(
                "FlowCache",
                "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items"
            )
            itemsReceived.forEach { item ->
                emissionLock.withLock { scope.channel.send(item) }
            }
        } else {
            Log.d(
                "FlowCache",
                "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come"
            )

            val alreadyEmittedItems = mutableListOf<T>()
            val itemCollectionJob = cache.collectionCoroutineScope.launch(
                block = CollectProxyFlow(
                    proxyFlow,
                    emissionLock,
                    alreadyEmittedItems,
                    scope
                )
            )

            // The relay job is cancelled and joined so that alreadyEmittedItems stops growing
            // before its size is read, or when this subscriber stops waiting.
            try {
                streamCompletedFlow.waitForTrue()
            } finally {
                itemCollectionJob.cancelAndJoin()
            }

            // Example: if the relay sent 3 items and itemsReceived holds 5, the items at indices 3
            // and 4 are sent next. This relies on both sources holding items in the same order.
            if (alreadyEmittedItems.size >= itemsReceived.size) {
                return
            }

            itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size).forEach { item ->
                scope.channel.send(item)
            }
        }
    }
}
