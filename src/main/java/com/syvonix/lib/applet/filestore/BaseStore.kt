/*
 * Persists each entity as its own encoded JSON file under the app's files directory, at the root,
 * then the subclass path, then the file name. save serializes with Gson, encodes through the
 * license service and writes the file. load reads, decodes and parses. loadEach and clear walk the
 * directory and call load and remove for each file name. Subclasses choose the file name, the
 * subdirectory and the parsing.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.AppletDirs
import java.io.File

abstract class BaseStore<T>(private val context: Context) {
    val gson = gSon

    @Synchronized
    open fun save(entity: T) {
        val file = fileFor(getFileName(entity))
        ensureFile(file)
        file.writeText(encode(toText(entity)))
    }

    @Synchronized
    open fun load(id: String): T? {
        // An empty id would make fileFor point at the directory itself, so it returns null before
        // any read.
        if(id.isEmpty()) return null
        val file = fileFor(id)
        if (!file.exists()) return null
        val json = decode(file.readText())
        return parseLines(json)
    }

    @Synchronized
    open fun loadEach(): List<T>? {
        // The path starts with "/", so root "/B/store" plus "/applet" gives "/B/store/applet".
        // fileFor builds "/B/store//applet/id", and File collapses the double slash.
        val dir = File(context.filesDir, "$root${getPath()}")
        if (!dir.isDirectory) return null
        val files = dir.listFiles() ?: return null
        val result = mutableListOf<T>()
        files.forEach {
            // Each file name is the id it was saved under, so every file loads back by that name.
            // Because load is open, a subclass cache such as AppletDao's also fills here.
            load(it.name)?.let { entity ->
                result.add(entity)
            }
        }
        return result
    }

    @Synchronized
    fun decode(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .decodeSMContent(content, content.length)
    }

    @Synchronized
    fun encode(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .encodeSMContent(content, content.length)
    }

    @Synchronized
    open fun remove(id: String) {
        val file = fileFor(id)
        if (file.exists()) {
            file.delete()
        }
    }

    @Synchronized
    open fun clear() {
        val dir = File(context.filesDir, "$root${getPath()}")
        if (!dir.isDirectory) return
        dir.listFiles()?.forEach {
            remove(it.name)
        }
    }

    fun fileFor(id: String) = File(context.filesDir, "$root/${buildPath(id)}")

    /**
     * Parent folders are created first, since createNewFile fails when the directory does not
     * exist.
     */
    fun ensureFile(file: File) {
        val folder = file.parentFile
        if (folder == null || !folder.exists()) {
            folder?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    private fun buildPath(id: String) = "${getPath()}/$id"

    open fun toText(entity: T): String {
        return gson.toJson(entity)
    }

    abstract fun parseLines(content: String): T
    abstract fun getFileName(entity: T): String
    abstract fun getPath(): String

    /**
     * Lazy, so the base directory name is read on the first file access rather than at
     * construction.
     */
    val root: String by lazy { "/${AppletDirs.getBaseDirName()}/store" }
}
