/*
 * Plain JUnit tests, with no Robolectric runner, for the coroutine helpers waitForTrue, merge and
 * blockUntilAvailable, for asLoopingSequence, and for ByteArray.indexOf.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    @Test
    fun waitForTrueSuspendsUntilTrue() = runBlocking {
        val flag = MutableStateFlow(false)
        // UNDISPATCHED runs the waiter up to its first suspension. After yield, an unfinished job
        // therefore shows that it is really waiting.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { flag.waitForTrue() }
        yield()
        assertFalse(waiter.isCompleted)
        flag.value = true
        waiter.join()
        // A flow that already holds true must return at once, or runBlocking would never finish.
        MutableStateFlow(true).waitForTrue()
    }

    @Test
    fun mergeGivesEveryItemOfEveryFlow() = runBlocking {
        // The results are sorted because only the set of items is checked, not the order in which
        // merge delivers them.
        assertEquals(listOf(1, 2, 3, 4), listOf(flowOf(1, 2), flowOf(3), flowOf(4)).merge().toList().sorted())
        assertEquals(listOf(1, 2, 3), flowOf(1).merge(flowOf(2), flowOf(3)).toList().sorted())
    }

    @Test
    fun blockUntilAvailableWaitsForAPermitAndGivesItBack() = runBlocking {
        val semaphore = Semaphore(1)
        semaphore.acquire()
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { semaphore.blockUntilAvailable() }
        yield()
        assertFalse(waiter.isCompleted)
        semaphore.release()
        waiter.join()
        // One free permit afterwards shows that the helper released the permit it took.
        assertEquals(1, semaphore.availablePermits)
    }

    @Test
    fun loopingSequenceRepeats() {
        assertEquals(listOf(1, 2, 1, 2, 1), listOf(1, 2).asLoopingSequence().take(5).toList())
    }

    @Test
    fun indexOfFindsAPatternFromTheStartIndex() {
        val bytes = byteArrayOf(1, 2, 3, 1, 2)
        assertEquals(0, bytes.indexOf(byteArrayOf(1, 2)))
        // Starting at 1, positions 1 and 2 fail and position 3 matches 1, 2, so the result is 3.
        assertEquals(3, bytes.indexOf(byteArrayOf(1, 2), 1))
        assertEquals(-1, bytes.indexOf(byteArrayOf(2, 1)))
        // With pattern and array both of size 5, only start 0 is tried; 1 differs from 2, so the
        // result is -1.
        assertTrue(bytes.indexOf(byteArrayOf(2, 3, 1, 2, 9)) < 0)
    }
}
