/*
 * Suspending block, passed to launch, that collects the proxy shared flow and relays each value
 * through a CachedFlowCollector built from the same lock, list and producer scope.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex

class CollectProxyFlow<T>(
    private val proxyFlow: MutableSharedFlow<T>,
    private val emissionLock: Mutex,
    private val alreadyEmittedItems: MutableList<T>,
    private val scope: ProducerScope<T>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Collecting a shared flow never completes normally, so this job ends only when it is
        // cancelled.
        proxyFlow.collect(
            CachedFlowCollector(
                emissionLock,
                alreadyEmittedItems,
                scope
            )
        )
    }
}
