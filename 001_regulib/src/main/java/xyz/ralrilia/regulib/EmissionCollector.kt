/*
 * Forwards each value into a producer channel and records it in a shared list once sent, doing
 * both under one mutex so the list and the channel see items in the same order.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Collector that emits items to the channel and keeps track of them.
 */
internal class EmissionCollector<T : Any>(
    private val emissionLock: Mutex, // Lock for thread-safe emission
    private val alreadyEmittedItems: MutableList<T>, // List of items already emitted
    private val channelScope: ProducerScope<T> // Scope of the producer
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The send can suspend while the channel is full, so the lock stays held until the
        // consumer accepts the item.
        emissionLock.withLock {
            channelScope.channel.send(value) // Emit item to the channel
            alreadyEmittedItems.add(value) // Add item to the list of already emitted items
        }
    }
}
