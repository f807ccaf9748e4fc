/*
 * Stores typed lists as JSON rows in a SQLite table, keyed by the element type's name plus a
 * caller id. Both functions run on the IO dispatcher. Reads take the shared side of dbLock and
 * writes take the exclusive side.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Reads the cached list of elements that were cached under the given key [id].
 *
 * The stored key is prefixed with the class name of [T].
 */
suspend inline fun <reified T : Any> FlowCache.readListOfId(id: String): List<T>? = withContext(Dispatchers.IO) {
    dbLock.read {
        readableDatabase.let { db ->
            db.query(
                "cache_table",
                arrayOf("data"),
                "id = ?",
                arrayOf("${T::class.java.name}::$id"),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val jsonResult = cursor.getString(cursor.getColumnIndex("data"))
                    // The !! throws if the stored data is null, and decoding throws if the JSON
                    // doesn't match List<T>.
                    Json.decodeFromString<List<T>?>(jsonResult!!)
                } else {
                    // Null means nothing is stored for this type and id, which differs from a
                    // stored empty list.
                    null
                }
            }
        }
    }
}

/**
 * Write a given list of elements as [value] to the cache, using the key [id].
 *
 * The stored key is prefixed with the class name of [T]; an existing entry is replaced.
 */
suspend inline fun <reified T : Any> FlowCache.writeListOfId(id: String, value: List<T>): Unit = withContext(Dispatchers.IO) {
    dbLock.write {
        writableDatabase.use { db ->
            val values = ContentValues().apply {
                // The key format matches readListOfId, so the same id under another element type
                // reads a separate row.
                put("id", "${T::class.java.name}::$id")
                put("data", Json.encodeToString<List<T>>(value))
            }
            db.insertWithOnConflict("cache_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
