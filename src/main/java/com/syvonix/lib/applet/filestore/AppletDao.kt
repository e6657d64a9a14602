/*
 * Puts a synchronized in-memory map in front of BaseStore's one-file-per-entity storage, keyed by
 * the same id that names the file. A read that misses the map fills it from disk. A save writes to
 * both the map and the file, and remove and clear drop map entries before they touch files.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import java.util.Collections

abstract class AppletDao<T>(context: Context, private val cacheEnabled: Boolean = true) :
    BaseStore<T>(context) {

    private val cache = Collections.synchronizedMap(HashMap<String, T>())

    abstract fun getKey(entity: T): String

    abstract fun deserialize(content: String): T

    abstract val directory: String

    override fun getFileName(entity: T) = getKey(entity)

    override fun parseLines(content: String) = deserialize(content)

    override fun getPath() = directory

    @Synchronized
    fun getOrLoad(id: String, reload: Boolean): T? {
        return when {
            reload -> {
                // reload skips the map and reads the file, then replaces the cached entry. If the
                // file is missing, the old entry stays.
                super.load(id)?.also {
                    cache[id] = it
                }
            }
            else -> {
                load(id)
            }
        }
    }

    @Synchronized
    override fun save(entity: T) {
        if (cacheEnabled) {
            cache[getKey(entity)] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun load(id: String): T? {
        if (!cacheEnabled) return super.load(id)
        return cache[id] ?: super.load(id)?.also {
            cache[id] = it
        }
    }

    @Synchronized
    override fun clear() {
        cache.clear()
        super.clear()
    }

    @Synchronized
    override fun remove(id: String) {
        cache.remove(id)
        super.remove(id)
    }
}
