/*
 * Supplies the body of a channel-backed flow that replays a cached stream to one new subscriber.
 * If the source has already completed, every stored item is sent at once. Otherwise it relays live
 * values from the proxy flow until completion, then sends the stored items the relay missed.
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

class CachedFlowProducer<T>(
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val cacheKey: String,
    private val itemsReceived: List<T>,
    private val flowCache: FlowCache,
    private val proxyFlow: MutableSharedFlow<T>,
) : suspend (ProducerScope<T>) -> Unit {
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
            val itemCollectionJob = flowCache.collectionCoroutineScope.launch(
                block = CollectProxyFlow(
                    proxyFlow,
                    emissionLock,
                    alreadyEmittedItems,
                    scope
                )
            )

            streamCompletedFlow.waitForTrue()
            // The relay job is cancelled and joined so that alreadyEmittedItems stops growing
            // before its size is read.
            itemCollectionJob.cancelAndJoin()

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
