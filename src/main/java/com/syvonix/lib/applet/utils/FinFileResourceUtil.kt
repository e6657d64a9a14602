package com.syvonix.lib.applet.utils

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.ByteArrayInputStream
import java.io.File

object FinFileResourceUtil {

    /**
     * Serves a finfile:// URL a web view asks for from the applet's files; null for others. A temp URL with
     * "skip" and "length" serves that part of the file.
     */
    fun getFinFileResource(activity: FinAppHomeActivity, url: String?): WebResourceResponse? {
        url ?: return null
        val uri = Uri.parse(url)
        val path = activity.finAppletContainer.getAppConfig().getFinFileAbsolutePath(activity, url.substringBefore('?')) ?: return null
        val file = File(path)
        if (!file.isFile) return null
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        val skip = uri.getQueryParameter("skip")?.toLongOrNull() ?: return WebResourceResponse(mimeType, null, file.inputStream())
        val part = ByteArray(uri.getQueryParameter("length")?.toIntOrNull() ?: 0)
        file.inputStream().use { it.skip(skip); it.read(part) }
        return WebResourceResponse(mimeType, null, ByteArrayInputStream(part))
    }

    /** A file in the applet's temp folder ("finfile://temp/<name>"). */
    fun getTempFinFile(activity: FinAppHomeActivity, name: String) =
        File(activity.finAppletContainer.getAppConfig().getMiniAppTempPathWithUserId(activity), name)

    /** The finfile:// URL of a temp file, with the given query parameters. */
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String =
        Uri.Builder().scheme("finfile").authority("temp").appendPath(file.name)
            .apply { params.forEach { appendQueryParameter(it.first, it.second) } }.build().toString()
}
