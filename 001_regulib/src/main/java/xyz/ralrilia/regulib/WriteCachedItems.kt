/*
 * Serializes the item list to JSON and stores it while holding the cache's write lock. The row id
 * is the Any class name, "::" and the id, built the same way ReadCachedItems builds its lookup
 * key.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlin.concurrent.write
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class WriteCachedItems<T>(
    private val flowCache: FlowCache,
    private val id: String,
    private val data: List<T>,
    private val itemSerializer: KSerializer<T>
) {
    operator fun invoke(): Unit =
        flowCache.dbLock.write {
            // CONFLICT_REPLACE makes a later write for the same key overwrite the earlier row
            // instead of failing.
            flowCache.writableDatabase.use { db ->
                db.insertWithOnConflict(
                    "cache_table",
                    null,
                    ContentValues().apply {
                        put("id", Any::class.java.name + "::" + id)
                        put("data", Json.encodeToString(ListSerializer(itemSerializer), data))
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }
}
