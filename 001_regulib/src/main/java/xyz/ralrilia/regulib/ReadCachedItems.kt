/*
 * Looks up the row whose id is the Any class name, "::" and the given key, holding the cache's
 * read lock. It decodes that row's data column from JSON into a list of items.
 */
package xyz.ralrilia.regulib

import kotlin.concurrent.read
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.ListSerializer

internal class ReadCachedItems<T>(
    private val flowCache: FlowCache,
    private val id: String,
    private val itemSerializer: KSerializer<T>
) {
    operator fun invoke(): List<T>? =
        flowCache.dbLock.read {
            // Reads that run at once share this handle, so it stays open.
            flowCache.readableDatabase.let { db ->
                db.query("cache_table", arrayOf("data"), "id = ?", arrayOf(Any::class.java.name + "::" + id), null, null, null).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        null
                    } else {
                        val data = cursor.getString(cursor.getColumnIndex("data"))
                        Json.decodeFromString(ListSerializer(itemSerializer).nullable, data)
                    }
                }
            }
        }
}
