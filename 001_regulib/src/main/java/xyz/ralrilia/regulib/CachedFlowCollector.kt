/*
 * Forwards each collected value to a producer channel and appends it to a shared list, holding a
 * shared mutex so recording and sending happen as one step.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedFlowCollector<T>(
    private val emissionLock: Mutex,
    private val alreadyEmittedItems: MutableList<T>,
    private val scope: ProducerScope<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        emissionLock.withLock {
            scope.channel.send(value)
            alreadyEmittedItems.add(value)
        }
    }
}
