package com.syvonix.lib.applet.filestore

import android.content.Context

abstract class EntityStore<T>(context: Context, private val cacheEnabled: Boolean = true) :
    JsonLineStore<T>(context) {

    /**
     * One list is held for all ids: load returns it for any id while set, and any remove or append
     * drops it.
     */
    private var cachedList: List<T>? = null

    override fun remove(id: String) {
        cachedList = null
        super.remove(id)
    }

    override fun append(entity: T) {
        cachedList = null
        super.append(entity)
    }

    override fun save(entity: List<T>) {
        if (cacheEnabled) {
            cachedList = entity
        }
        super.save(entity)
    }

    override fun load(id: String): List<T>? {
        if (cacheEnabled) {
            // A null result leaves nothing cached, so the next load reads disk again.
            return cachedList ?: super.load(id).also {
                cachedList = it
            }
        }
        return super.load(id)
    }
}
