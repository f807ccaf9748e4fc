/*
 * Mirrors each value from an upstream flow into a shared flow while keeping a list of every value
 * seen, with one mutex serializing appends and emissions.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A [FlowCollector] that, while holding [collectionLock], records every item in [itemsReceived] and re-emits it to [proxyFlow].
 */
internal class CollectedItemsSink<T : Any>(
    private val collectionLock: Mutex,
    private val itemsReceived: MutableList<T>,
    private val proxyFlow: MutableSharedFlow<T>,
) : FlowCollector<T> {
    /**
     * Holding the lock across both steps keeps the list in emission order.
     */
    override suspend fun emit(value: T) = collectionLock.withLock {
        itemsReceived.add(value)
        proxyFlow.emit(value)
    }
}
