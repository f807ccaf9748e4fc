/*
 * Pipes every item the proxy flow emits into this producer's channel through an EmissionCollector,
 * which records each item under emissionLock.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Collects items from the proxy flow and emits them to the channel.
 */
internal suspend fun <T : Any> ProducerScope<T>.collectProxyItems(
    proxyFlow: MutableSharedFlow<T>, // Proxy flow to collect items from
    emissionLock: Mutex, // Lock for thread-safe emission
    alreadyEmittedItems: MutableList<T> // List of items already emitted
) {
    // Collecting a SharedFlow never completes normally, so this suspends until the producer scope
    // is cancelled.
    proxyFlow.collect(
        EmissionCollector(
            emissionLock,
            alreadyEmittedItems,
            this
        )
    )
}
