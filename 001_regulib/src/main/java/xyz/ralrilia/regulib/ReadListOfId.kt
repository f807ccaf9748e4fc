/*
 * Loads one cached list from SQLite under the cache's read lock. The key is the reified element
 * type's class name joined to id with "::", matching the key WriteListOfId stores.
 */
package xyz.ralrilia.regulib

import kotlin.concurrent.read
import kotlinx.serialization.json.Json

class ReadListOfId(
    @PublishedApi internal val cache: FlowCache,
    @PublishedApi internal val id: String
) {
    /**
     * T must be the element type the list was written with, since T's class name is part of the
     * lookup key.
     */
    inline operator fun <reified T> invoke(): List<T>? {
        return cache.dbLock.read {
            cache.readableDatabase.let { db ->
                val cursor = db.query(
                    "cache_table",
                    arrayOf("data"),
                    "id = ?",
                    arrayOf(
                        "${T::class.java.name}::$id"
                    ),
                    null,
                    null,
                    null
                ) // select data from cache_table where id = ?

                cursor.use {
                    // With no row for this key the result is null; otherwise the data column's
                    // JSON is decoded as a nullable list of T.
                    if (!cursor.moveToFirst()) {
                        return null
                    }

                    val data = cursor.getString(cursor.getColumnIndex("data"))

                    return Json.decodeFromString<List<T>?>(data)
                }
            }
        }
    }
}
