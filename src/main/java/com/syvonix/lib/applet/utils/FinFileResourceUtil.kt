package com.syvonix.lib.applet.utils

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object FinFileResourceUtil {

    /**
     * Serves a finfile:// URL a web view asks for from the applet's files; null for others. A temp URL with
     * "skip" and "length" serves that part of the file. An entry URL of readZipEntry
     * ("https://usr/<zip>?_type=finfile&path=...") serves that entry of the zip.
     */
    fun getFinFileResource(activity: FinAppHomeActivity, url: String?): WebResourceResponse? {
        url ?: return null
        val uri = Uri.parse(url)
        if (uri.getQueryParameter("_type") == "finfile") return getZipEntryResource(activity, url, uri)
        val path = activity.finAppletContainer.getAppConfig().getFinFileAbsolutePath(activity, url.substringBefore('?')) ?: return null
        val file = File(path)
        if (!file.isFile) return null
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        val skip = uri.getQueryParameter("skip")?.toLongOrNull() ?: return WebResourceResponse(mimeType, null, file.inputStream())
        val part = ByteArray(uri.getQueryParameter("length")?.toIntOrNull() ?: 0)
        file.inputStream().use { it.skip(skip); it.read(part) }
        return WebResourceResponse(mimeType, null, ByteArrayInputStream(part))
    }

    /**
     * The bytes of the zip entry at "path", from "position", "length" of them (-1: to its end); a text
     * "encoding" (not binary, base64 or hex) is the response's charset. Null when there is no such entry.
     */
    private fun getZipEntryResource(activity: FinAppHomeActivity, url: String, uri: Uri): WebResourceResponse? {
        val zipUrl = url.substringBefore('?').replaceFirst("https://", "finfile://")
        val path = activity.finAppletContainer.getAppConfig().getFinFileAbsolutePath(activity, zipUrl) ?: return null
        val name = uri.getQueryParameter("path") ?: return null
        val bytes = try {
            ZipFile(path).use { zip ->
                val entry = zip.getEntry(name) ?: return null
                zip.getInputStream(entry).use { it.readBytes() }
            }
        } catch (e: IOException) {
            return null
        }
        val position = uri.getQueryParameter("position")?.toIntOrNull() ?: 0
        val length = uri.getQueryParameter("length")?.toIntOrNull() ?: -1
        if (position !in 0..bytes.size || position + length > bytes.size) return null
        val part = bytes.copyOfRange(position, if (length < 0) bytes.size else position + length)
        val encoding = uri.getQueryParameter("encoding")?.takeIf { it !in listOf("binary", "base64", "hex") }
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(name).extension)
        return WebResourceResponse(mimeType, encoding, ByteArrayInputStream(part))
    }

    /** A file in the applet's temp folder ("finfile://temp/<name>"). */
    fun getTempFinFile(activity: FinAppHomeActivity, name: String) =
        File(activity.finAppletContainer.getAppConfig().getMiniAppTempPathWithUserId(activity), name)

    /** The finfile:// URL of a temp file, with the given query parameters. */
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String =
        Uri.Builder().scheme("finfile").authority("temp").appendPath(file.name)
            .apply { params.forEach { appendQueryParameter(it.first, it.second) } }.build().toString()
}
