package com.syvonix.lib.applet.utils

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

object FileHashUtil {

    /** The MD5 of the file's bytes, as lower-case hex. */
    @JvmStatic
    fun getMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Deletes what the folder holds, and makes it when it is missing. */
    @JvmStatic
    /** The file's URL for a web view to load. */
    fun getFileUrl(file: File): String = file.toURI().toString()

    /** Deletes a file or a folder with all it holds. */
    fun deleteFile(path: String) {
        File(path).deleteRecursively()
    }

    fun clearDir(path: String) {
        val dir = File(path)
        dir.listFiles()?.forEach { it.deleteRecursively() }
        dir.mkdirs()
    }

    /** Writes the stream to the file and closes it. */
    @JvmStatic
    fun copyStreamTo(input: InputStream, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
    }
}
