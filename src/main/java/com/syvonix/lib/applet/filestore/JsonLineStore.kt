/*
 * Keeps a list of entities as one file of encoded JSON lines, one entity per line, with subclasses
 * supplying the key, the parser and the storage path. New entities are appended as a single line
 * without reading the file. Every keyed change (put, removeById, removeAll, removeWhere) loads the
 * whole list, edits it in memory and rewrites the file through save. Loading decodes each
 * non-blank line before handing it to deserialize and drops lines that yield null.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import android.util.Log

abstract class JsonLineStore<T>(context: Context) : BaseStore<List<T>>(context) {

    /**
     * Every operation that takes no explicit id reads and writes this one file name.
     */
    private val fileName = "data"

    abstract fun getKey(entity: T): String

    abstract fun deserialize(content: String): T?

    override fun getFileName(entity: List<T>): String {
        return fileName
    }

    /**
     * Appending skips any key check, so an entity whose key is already stored gets a second line;
     * only a later put with that key collapses them.
     */
    open fun append(entity: T) {
        val file = fileFor(fileName)
        ensureFile(file)
        val json = gson.toJson(entity)
        file.appendText(encode(json) + "\n", Charsets.UTF_8)
    }

    open fun toJson(entity: T): String {
        return gson.toJson(entity)
    }

    override fun load(id: String): List<T>? {
        val file = fileFor(id)
        if (file.exists().not()) {
            return null
        }
        // Each stored line is encoded and has to be decoded before parsing
        return file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { deserialize(decode(it)) }
    }

    open fun loadAll(): List<T>? {
        return load(fileName)
    }

    fun removeById(id: String) {
        val list = (loadAll() ?: emptyList()).toMutableList()
        list.removeAll { getKey(it) == id }
        save(list)
    }

    fun removeAll(entity: List<T>) {
        val list = (loadAll() ?: emptyList()).toMutableList()
        val keys = entity.map { getKey(it) }
        list.removeAll { keys.contains(getKey(it)) }
        save(list)
    }

    /**
     * Drops every entry sharing the entity's key and then adds it at the end, so an updated entity
     * moves to the last line.
     */
    fun put(entity: T) {
        val list = (loadAll() ?: emptyList()).toMutableList()
        list.removeAll { getKey(it) == getKey(entity) }
        list.add(entity)
        save(list)
    }

    fun removeWhere(predicate: (T) -> Boolean) {
        val list = (loadAll() ?: emptyList()).toMutableList()
        list.removeAll(predicate)
        save(list)
    }

    override fun parseLines(content: String): List<T> {
        val lines = content.split("\n").filter { it.isNotEmpty() }
        val list = mutableListOf<T>()
        lines.forEach {
            deserialize(it)?.apply {
                list.add(this)
            }
        }
        return list
    }

    /**
     * Overwrites the whole file, so an empty list leaves a file that holds only a newline.
     */
    override fun save(entity: List<T>) {
        val file = fileFor(getFileName(entity))
        ensureFile(file)
        val json = entity.joinToString("\n") { encode(toJson(it)) }
        // The trailing newline lets a later append start on its own line.
        file.writeText(json + "\n")
        Log.d("FileStore", "save ${file.absolutePath} $json")
    }

    override fun toText(entity: List<T>): String {
        return entity.joinToString("\n") { gson.toJson(it) }
    }

    override fun clear() {
        remove(fileName)
    }

}
