/*
 * Fetches images on a shared pool of three threads and calls back on that pool thread. A network
 * URL is downloaded once into a cache folder, and any other string is read as a local file path.
 * The Bitmap overload wraps the File one and decodes afterwards, so a file that won't decode
 * counts as a failure.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Loads images off the main thread: a network URL is fetched once into the app's cache folder,
 * anything else is a local file path.
 */
class ImageLoader private constructor(private val cacheDir: File) {

    private val client = OkHttpClient()

    fun load(url: String, callback: FileCallback) = executor.execute {
        val file = try {
            fetch(url)
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "load $url failed: $e")
            null
        }
        if (file != null) callback.onLoadSuccess(file) else callback.onLoadFailure()
    }

    fun load(url: String, callback: BitmapCallback) = load(url, object : FileCallback {
        override fun onLoadSuccess(file: File) {
            BitmapFactory.decodeFile(file.absolutePath)?.let { callback.onLoadSuccess(it) } ?: callback.onLoadFailure()
        }

        override fun onLoadFailure() = callback.onLoadFailure()
    })

    private fun fetch(url: String): File? {
        if (!URLUtil.isNetworkUrl(url)) return File(url).takeIf { it.isFile }
        // nameUUIDFromBytes hashes the URL, so the same URL always maps to the same cache file,
        // and a later load returns that file without a request.
        val file = File(cacheDir, UUID.nameUUIDFromBytes(url.toByteArray()).toString())
        if (file.isFile) return file
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            cacheDir.mkdirs()
            // The body goes to a .part file in the same folder and is then renamed, which keeps a
            // half-written body out of the cached name; the finally removes the .part if it was
            // not renamed.
            val part = File.createTempFile(file.name, ".part", cacheDir)
            try {
                part.outputStream().use { response.body()!!.byteStream().copyTo(it) }
                part.renameTo(file)
            } finally {
                part.delete()
            }
        }
        return file
    }

    companion object {
        private const val TAG = "ImageLoader"
        private val executor = Executors.newFixedThreadPool(3)
        private var instance: ImageLoader? = null

        @JvmStatic
        @Synchronized
        fun get(context: Context) =
            instance ?: ImageLoader(File(context.applicationContext.cacheDir, "imageloader")).also { instance = it }
    }
}
