/*
 * Stores a list as JSON in cache_table under the cache's write lock, using the same "<class
 * name>::id" key that ReadListOfId queries.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlin.concurrent.write
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WriteListOfId(
    @PublishedApi internal val cache: FlowCache,
    @PublishedApi internal val id: String,
    @PublishedApi internal val data: List<*>
) {
    @Suppress("UNCHECKED_CAST")
    inline operator fun <reified T> invoke() {
        cache.dbLock.write {
            cache.writableDatabase.use { db ->
                val values = ContentValues()
                values.put("id", "${T::class.java.name}::$id")
                // T picks both the serializer and the key prefix, so it should match the list's
                // element type.
                values.put("data", Json.encodeToString(data as List<T>))

                // With CONFLICT_REPLACE, a row that conflicts with an existing one on a unique
                // constraint is replaced instead of the insert failing.
                db.insertWithOnConflict(
                    "cache_table",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }
    }
}
