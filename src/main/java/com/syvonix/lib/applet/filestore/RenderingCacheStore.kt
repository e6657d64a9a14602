package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

/**
 * Extends BaseStore directly, so every load reads and decodes the file, with no in-memory cache.
 */
class RenderingCacheStore(context: Context) : BaseStore<RenderingCache>(context) {
    override fun getKey(entity: RenderingCache): String {
        return entity.id
    }

    override fun deserialize(content: String): RenderingCache {
        return gson.c(content, RenderingCache::class.java)
    }

    override val directory: String
        get() = "/renderingcache"
}
