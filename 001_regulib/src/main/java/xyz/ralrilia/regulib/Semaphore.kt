package xyz.ralrilia.regulib

import kotlinx.coroutines.sync.Semaphore

// Suspends until a permit is available, then gives it back right away
suspend fun Semaphore.blockUntilAvailable() { acquire(); release() }
