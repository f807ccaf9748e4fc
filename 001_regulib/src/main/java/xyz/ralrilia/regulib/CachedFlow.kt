/*
 * Loads a previously stored item list for the key from SQLite under the read lock, then either
 * replays it into the shared proxy flow or collects the source flow live. Both paths fill
 * itemsReceived and end by setting the completion flag. A live result is JSON-encoded and stored
 * under the write lock. Rows are keyed by the element class name plus the key, so one key used
 * with different types never collides.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Collects the flow and caches the items if a cacheKey is provided.
 * This function is not directly used by the user, but is used internally by the [FlowCache] class.
 *
 * @param cacheKey The key to cache the items under. If null, the items won't be cached.
 * @param itemsReceived The (thread-safe) list to store the items that are received.
 * @param streamCompletedFlow The flow that emits a value when the stream is completed.
 * @param flow The flow to collect.
 * @param proxyFlow The (shared) proxy flow to emit to.
 * @param collectionLock The lock to use when collecting the flow.
 */
internal suspend inline fun <reified T : Any> FlowCache.collectCached(
    cacheKey: String?,
    itemsReceived: MutableList<T>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    flow: Flow<T>,
    proxyFlow: MutableSharedFlow<T>,
    collectionLock: Mutex
) {
    Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")
    Log.d("FlowCache", "Reading cached items for key $cacheKey")
    // This stays null when cacheKey is null, no row exists, or reading fails; every such case
    // falls through to live collection.
    val read = try {
        cacheKey?.let {
            withContext(Dispatchers.IO) {
                dbLock.read {
                    readableDatabase.let { db ->
                        db.query(
                            "cache_table",
                            arrayOf("data"),
                            "id = ?",
                            arrayOf<String>(T::class.java.name + "::" + it),
                            null,
                            null,
                            null,
                        ).use { cursor ->
                            if (cursor.moveToFirst()) {
                                // The not-null assertion throws on an SQL NULL data column; the
                                // catch below turns that into a cache miss.
                                val blob = cursor.getString(cursor.getColumnIndex("data"))!!
                                // A stored JSON null also decodes to null and forces recollection.
                                Json.decodeFromString<List<T>?>(blob)
                            } else {
                                null
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any database or decoding error counts as a miss, so the live result later overwrites the
        // unreadable row.
        Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
        null
    }

    if (read == null) {
        Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")
        val sharingCollection = object : FlowCollector<T> {
            override suspend fun emit(value: T) {
                // Holding collectionLock across both steps keeps the list append and the emission
                // together for other holders of the same lock.
                collectionLock.withLock {
                    itemsReceived.add(value)
                    proxyFlow.emit(value)
                }
            }
        }

        // original flow collection
        flow.collect(sharingCollection)

        // This runs only if collect returns normally; if the source throws, the flag stays false
        // and nothing is stored.
        streamCompletedFlow.value = true

        // update cache
        if (cacheKey != null) {
            try {
                Log.d("FlowCache", "Writing cached items for key $cacheKey")
                withContext<Unit>(Dispatchers.IO) {
                    dbLock.write {
                        writableDatabase.use { db ->
                            val values = ContentValues().apply {
                                // For example, key "feed" with T = String gives the id
                                // "java.lang.String::feed".
                                put("id", T::class.java.name + "::" + cacheKey)
                                put("data", Json.encodeToString<List<T>>(itemsReceived))
                            }
                            // CONFLICT_REPLACE overwrites an existing row with the same id.
                            db.insertWithOnConflict("cache_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed write is only logged; subscribers already received every item.
                Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
            }
        }
    } else {
        Log.d("FlowCache", "Replaying cached items for key $cacheKey")
        for (item in read) {
            proxyFlow.emit(item)
        }

        // Cached items are added in one call, after all of them have been emitted.
        itemsReceived.addAll(read)

        streamCompletedFlow.value = true
    }
}
