/*
 * Caches a Flow's items in an SQLite table as a JSON list, so a keyed flow is collected once and
 * replayed from disk afterwards. collectCachedFlow first tries readListOfIdBlocking on the IO
 * dispatcher. On a miss or a read error it collects the source, records each item and forwards it
 * to proxyFlow, sets streamCompletedFlow, and stores the list with writeListOfIdBlocking. Disk
 * access goes through FlowCache's dbLock: shared for reads, exclusive for writes.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A null cacheKey bypasses the disk entirely, so the source flow is always collected and nothing
 * is stored.
 */
internal suspend inline fun <reified T : Any> FlowCache.collectCachedFlow(
    cacheKey: String?,
    itemsReceived: MutableList<T>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    flow: Flow<T>,
    proxyFlow: MutableSharedFlow<T>,
    collectionLock: Mutex
) {
    Log.d("FlowCache", "Starting collection of flow for cache key $cacheKey")

    Log.d("FlowCache", "Reading cached items for key $cacheKey")

    val cachedItems: List<T>? = try {
        if (cacheKey != null) {
            withContext(Dispatchers.IO) {
                readListOfIdBlocking<T>(cacheKey)
            }
        } else {
            null
        }
    } catch (e: Exception) {
        // Any read failure, including JSON that no longer decodes, is treated as a miss, so the
        // row is rebuilt and replaced.
        Log.w(
            "FlowCache",
            "Failed to read cached items for key $cacheKey, reproducing cache",
            e
        )
        null
    }

    if (cachedItems == null) {
        Log.d("FlowCache", "No cached items found for key $cacheKey, collecting from flow")

        flow.collect(object : FlowCollector<T> {
            // Appending and emitting under collectionLock keeps itemsReceived in the same order as
            // proxyFlow emissions for anyone reading it under that lock.
            override suspend fun emit(value: T) = collectionLock.withLock {
                itemsReceived.add(value)
                proxyFlow.emit(value)
            }
        })

        // Completion is flagged before the write, so consumers don't wait on disk I/O, and a
        // failed write only loses the cache.
        streamCompletedFlow.value = true

        if (cacheKey != null) {
            try {
                Log.d("FlowCache", "Writing cached items for key $cacheKey")
                withContext(Dispatchers.IO) {
                    writeListOfIdBlocking<T>(cacheKey, itemsReceived)
                }
            } catch (e: Exception) {
                Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
            }
        }
    } else {
        Log.d("FlowCache", "Replaying cached items for key $cacheKey")

        for (item in cachedItems) {
            proxyFlow.emit(item)
        }
        itemsReceived.addAll(cachedItems)

        streamCompletedFlow.value = true
    }
}

internal inline fun <reified T : Any> FlowCache.writeListOfIdBlocking(
    id: String,
    data: List<T>
) {
    dbLock.write {
        writableDatabase.use {
            val record = ContentValues().apply {
                // Rows are keyed by the element type name plus the caller's id
                put("id", "${T::class.java.name}::$id")
                put("data", Json.encodeToString<List<T>>(data))
            }

            // CONFLICT_REPLACE lets a rebuilt list overwrite the existing row for the same key.
            it.insertWithOnConflict("cache_table", null, record, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}

internal inline fun <reified T : Any> FlowCache.readListOfIdBlocking(
    id: String
): List<T>? {
    dbLock.read {
        readableDatabase.let {
            val cursor = it.query(
                "cache_table",
                arrayOf("data"),
                "id = ?",
                arrayOf("${T::class.java.name}::$id"),
                null,
                null,
                null
            )

            cursor.use {
                if (!it.moveToFirst()) {
                    return null
                }

                val data = it.getString(it.getColumnIndex("data"))
                // The return inside the use and read lambdas is allowed because they are inline,
                // and the cursor and lock are still released.
                return Json.decodeFromString<List<T>?>(data)
            }
        }
    }
}
