/*
 * Tests FlowCache under Robolectric with one counting source flow of three Articles, each emitted
 * after 20 ms. Each test checks two things: what subscribers receive, and how often the source
 * body ran, as counted by collections. Before a new FlowCache reads the shared database file,
 * settle joins the cache's collection jobs so that the stored rows are in place. The tests cover a
 * shared collection, replay after a restart, a slow subscriber, concurrent hits, an unreadable
 * row, and lists keyed by element type.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Serializable
data class Article(val title: String)

@RunWith(RobolectricTestRunner::class)
class FlowCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val items = listOf(Article("a"), Article("b"), Article("c"))
    /**
     * JUnit builds a new test instance for each test method, so this count starts at 0 in every
     * test.
     */
    private var collections = 0
    private val source = flow {
        collections++
        for (item in items) {
            delay(20)
            emit(item)
        }
    }

    // Waits until the cache has stored what it collected.
    private suspend fun FlowCache.settle() = collectionCoroutineScope.coroutineContext.job.children.forEach { it.join() }

    @Test
    fun collectsOnceForEverySubscriberAndReplaysAfterARestart() = runBlocking {
        // Here the cache comes from FlowCacheFactory; the restart below builds a FlowCache
        // directly on the same database.
        val cache = FlowCacheFactory(context)(context)
        val cached = cache.cachedFlowOf("feed", source)
        val early = async { cached.toList() }
        // This subscriber joins at about 30 ms, between the first item (about 20 ms) and the
        // second (about 40 ms). It still gets all three items, so the same key serves the earlier
        // items to late subscribers too.
        val late = async { delay(30); cache.cachedFlowOf("feed", source).toList() }
        assertEquals(listOf(items, items), awaitAll(early, late))
        // Collecting after the source has finished still yields the whole list.
        assertEquals(items, cached.toList())
        cache.settle()

        // The new instance opens the same flow_cache.db, so its flow is served from the stored row
        // and collections stays 1.
        val restarted = FlowCache(context)
        assertEquals(items, restarted.cachedFlowOf("feed", source).toList())
        assertEquals(1, collections)
    }

    @Test
    fun aSubscriberThatFallsBehindStillGetsEveryItem() = runBlocking {
        val numbers = (1..100).toList()
        val sourceDone = CompletableDeferred<Unit>()
        val received = mutableListOf<Int>()
        // The source waits 100 ms, then emits 100 numbers back to back and completes while the
        // collector is stalled on the first item.
        FlowCache(context).cachedFlowOf("numbers", flow<Int> { delay(100); numbers.forEach { emit(it) }; sourceDone.complete(Unit) }).collect {
            // Holding back while the source completes leaves the relay waiting on a full channel.
            if (it == 1) { sourceDone.await(); delay(200) }
            received += it
        }
        // No number is lost or reordered despite the 200 ms stall.
        assertEquals(numbers, received)
    }

    @Test
    fun storedListsReadAtOnceAreAllHits() = runBlocking {
        val keys = (1..20).map { "feed $it" }
        // One cache writes the 20 rows; a second cache then reads all of them concurrently, and a
        // collections count of 0 shows that no source ran.
        FlowCache(context).let { cache -> keys.forEach { WriteCachedItems(cache, it, items, Article.serializer()).invoke() } }
        val cache = FlowCache(context)
        assertEquals(keys.map { items }, keys.map { async { cache.cachedFlowOf(it, source).toList() } }.awaitAll())
        assertEquals(0, collections)
    }

    @Test
    fun anUnreadableRowIsAMiss() = runBlocking {
        // The row is keyed java.lang.Object::feed and holds text that is not JSON.
        FlowCache(context).writableDatabase.insert("cache_table", null, ContentValues().apply {
            put("id", "java.lang.Object::feed")
            put("data", "not json")
        })
        val cache = FlowCache(context)
        assertEquals(items, cache.cachedFlowOf("feed", source).toList())
        cache.settle()
        // A third instance gets the items without a new collection, since collections stays 1.
        assertEquals(items, FlowCache(context).cachedFlowOf("feed", source).toList())
        assertEquals(1, collections)
    }

    @Test
    fun listsAreStoredByIdAndElementType() = runBlocking {
        val cache = FlowCache(context)
        cache.writeListOfId("numbers", listOf(1, 2, 3))
        WriteListOfId(cache, "articles", items).invoke<Article>()

        assertEquals(listOf(1, 2, 3), ReadListOfId(cache, "numbers").invoke<Int>())
        assertEquals(items, cache.readListOfId<Article>("articles"))
        // Reading the same id as a different element type gives null, and so does an id that was
        // never written.
        assertNull(cache.readListOfId<Article>("numbers"))
        assertNull(cache.readListOfId<Int>("never written"))
    }
}
