/*
 * Replays a cached stream's items to one new producer-scope subscriber. If streamCompletedFlow is
 * already true, it sends the buffered itemsReceived and stops. Otherwise a coroutine in
 * cache.collectionCoroutineScope forwards live proxyFlow items while recording each one. Once
 * completion is signalled, that record decides which buffered items still need sending.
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

class NewProxyFlow<T>(
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val cacheKey: String,
    private val itemsReceived: List<T>,
    private val cache: FlowCache,
    private val proxyFlow: MutableSharedFlow<T>
) {
    suspend operator fun ProducerScope<T>.invoke() {
        val emissionLock = Mutex()

        if (streamCompletedFlow.value) {
            // Emit buffered items
            Log.d("FlowCache", "NEW SUBSCRIBER: Stream already completed for cache key $cacheKey, emitting all items")
            for (item in itemsReceived) {
                emissionLock.withLock {
                    send(item)
                }
            }
            return  // Finished emitting items from buffer
        }

        Log.d("FlowCache", "NEW SUBSCRIBER: Stream not yet completed for cache key $cacheKey, emitting items as they come")

        val alreadyEmittedItems = mutableListOf<T>()

        // Launched in the cache's scope rather than the producer's, so it must be cancelled
        // explicitly below. Each send and its add happen together under emissionLock, which keeps
        // the list size equal to the number of items forwarded.
        val itemCollectionJob = cache.collectionCoroutineScope.launch {
            // Forward live items to this subscriber and remember how many were sent
            proxyFlow.collect { item ->
                emissionLock.withLock {
                    send(item)
                    alreadyEmittedItems.add(item)
                }
            }
        }

        // Waits for streamCompletedFlow, or for this subscriber to stop, before the live collector
        // is torn down.
        try {
            streamCompletedFlow.waitForTrue()
        } finally {
            itemCollectionJob.cancelAndJoin()  // remove this listener from the underlying flow
        }

        // Emit any remaining items that were not emitted because of the race condition
        if (alreadyEmittedItems.size >= itemsReceived.size) {
            return
        }

        // Sends the tail the subscriber never saw live: with 5 buffered items and 3 already
        // emitted, indices 3 and 4 go out.
        for (item in itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size)) {
            send(item)
        }
    }
}
