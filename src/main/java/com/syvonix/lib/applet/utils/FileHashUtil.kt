package com.syvonix.lib.applet.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

object FileHashUtil {

    /** The MD5 of the file's bytes, as lower-case hex. */
    @JvmStatic
    fun getMd5(file: File): String = digestOf(file, "MD5")

    private fun digestOf(file: File, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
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

    /** The MD5 of the text, as lower-case hex. */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The SHA-1 of the file's bytes at the path, as lower-case hex. */
    fun sha1(path: String?): String = digestOf(File(path.orEmpty()), "SHA-1")

    /** A content URI that other apps may read the file through (the app's FileProvider). */
    fun getUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** Copies the file, making the target's folder; false when it can't. */
    fun copyFile(from: String?, to: String): Boolean = try {
        File(from.orEmpty()).copyTo(File(to), overwrite = true)
        true
    } catch (e: Exception) {
        false
    }

    /** Copies the picked file into the folder under the name and returns the copy's path, or "" when it can't be copied. */
    fun saveTempFile(src: String?, dir: String, name: String, mimeType: String?): String {
        val dest = File(dir, name)
        if (!copyFile(src, dest.absolutePath)) return ""
        return dest.absolutePath
    }

    fun length(path: String): Long = File(path).length()

    /** The extension of the path's file name with its dot, e.g. ".mp4"; "" when it has none. */
    fun getSuffix(path: String): String = File(path).name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }

    fun saveBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
        file.outputStream().use { bitmap.compress(format, quality, it) }
    }

    /** The file's bytes as Base64, or null when it can't be read. */
    fun toBase64(file: File): String? = try {
        Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    fun readBytes(file: File): ByteArray = file.readBytes()

    /** GIF data starts with "GIF8". */
    fun isGif(bytes: ByteArray): Boolean = bytes.size > 3 && String(bytes, 0, 4, Charsets.US_ASCII) == "GIF8"
}
