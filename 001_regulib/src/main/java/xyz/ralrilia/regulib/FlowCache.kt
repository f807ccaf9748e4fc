/*
 * The entry point of the flow cache: an SQLite database with one table, cache_table, holding each
 * cached list as JSON under its id, and one shared flow per item type and cache key, whose source
 * is collected once in collectionCoroutineScope.
 */
package xyz.ralrilia.regulib

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow

class FlowCache(context: Context) : SQLiteOpenHelper(context, "flow_cache.db", null, 1) {
    // Reads share the database, writes have it alone.
    @PublishedApi
    internal val dbLock = ReentrantReadWriteLock()

    // Collections of the sources outlive their subscribers; one failing doesn't cancel the others.
    val collectionCoroutineScope = CoroutineScope(SupervisorJob())

    @PublishedApi
    internal val cachedFlows = ConcurrentHashMap<Pair<KClass<*>, String>, Flow<*>>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache_table (id TEXT PRIMARY KEY, data TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS cache_table")
        onCreate(db)
    }

    /**
     * The flow of [flow]'s items, collected once for every subscriber of this type and [cacheKey],
     * and replayed from the database when it already holds them.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> cachedFlowOf(cacheKey: String, flow: Flow<T>): Flow<T> =
        cachedFlows.computeIfAbsent(Pair(T::class, cacheKey), CachedFlowOf(this, cacheKey, flow)) as Flow<T>
}
