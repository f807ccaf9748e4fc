/*
 * Suspends until a boolean state flow reads true, and interleaves several flows into one.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

// Shortcut for waiting for a value to become true
suspend fun StateFlow<Boolean>.waitForTrue() {
    // Checking the current value first returns at once, without starting a collection, when it is
    // already true.
    if (!this.value) {
        this.first { it }
    }
}

fun <T> Iterable<Flow<T>>.merge(): Flow<T> = channelFlow {
    // Collects every source concurrently, so the merged flow completes only once all sources
    // finish.
    coroutineScope {
        map { flow ->
            launch {
                flow.collect { element -> send(element) }
            }
        }.joinAll()
    }
}

fun <T> Flow<T>.merge(vararg otherFlows: Flow<T>): Flow<T> = listOf(this, *otherFlows).merge()
