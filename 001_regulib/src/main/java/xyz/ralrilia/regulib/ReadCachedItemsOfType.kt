/*
 * Loads one cached list from the SQLite cache table by a type-qualified key and decodes it from
 * JSON, all under the cache's read lock.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.concurrent.withLock

class ReadCachedItemsOfType<T>(
    private val flowCache: FlowCache,
    private val id: String,
    private val type: Class<T>
) : suspend (CoroutineScope) -> List<T>? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(coroutineScope: CoroutineScope): List<T>? {
        // Taking the read side of the read-write lock lets lookups run together while keeping out
        // any holder of the write side.
        return flowCache.dbLock.readLock().withLock {
            // Rows are keyed by the class name, two colons, then the id, so one id stored under
            // two types gives two separate rows. When no row matches, the result is null.
            flowCache.readableDatabase.let { db ->
                db.query(
                    "cache_table",
                    arrayOf("data"),
                    "id = ?",
                    arrayOf(type.name + "::" + id),
                    null,
                    null,
                    null,
                ).use { cached ->
                    if (!cached.moveToFirst()) return null

                    val jsonString = cached.getString(cached.getColumnIndex("data"))

                    val elementSerializer = Json.serializersModule.serializer(type) as KSerializer<T>
                    // The list is decoded as nullable, so a stored JSON null also gives null, the
                    // same result as a missing row.
                    Json.decodeFromString(ListSerializer(elementSerializer).nullable, jsonString)
                }
            }
        }
    }
}
