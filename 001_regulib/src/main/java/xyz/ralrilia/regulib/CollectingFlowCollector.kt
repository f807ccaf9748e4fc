/*
 * Appends each collected item to the shared list and then forwards it to the proxy flow, holding
 * the mutex so both steps happen together.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CollectingFlowCollector<T>(
    private val collectionLock: Mutex,
    private val itemsReceived: MutableList<T>,
    private val proxyFlow: MutableSharedFlow<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit = collectionLock.withLock {
        itemsReceived.add(value)
        proxyFlow.emit(value)
    }
}
