/*
 * Builds a new FlowCache on each call, always from the constructor's Context.
 */
package xyz.ralrilia.regulib

import android.content.Context

class FlowCacheFactory(
    private val context: Context
) : (Context) -> FlowCache {
    override fun invoke(it: Context): FlowCache {
        return FlowCache(context)
    }
}
