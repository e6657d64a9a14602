/*
 * Stores each RenderingCache as its own encoded JSON file under the renderingcache directory,
 * named by its id, without the in-memory cache that AppletDao adds.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(context: Context) : BaseStore<RenderingCache>(context) {
    override fun getFileName(entity: RenderingCache): String {
        return entity.id
    }

    override fun parseLines(content: String): RenderingCache {
        return gson.fromJson(content, RenderingCache::class.java)
    }

    override fun getPath() = "/renderingcache"
}
