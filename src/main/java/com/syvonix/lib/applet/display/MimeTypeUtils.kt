package com.syvonix.lib.applet.display

import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection

object MimeTypeUtils {

    private const val APPLET_TEXT = "小程序"

    /** Puts the host's word for "applet" into an SDK text. */
    fun fillAppletText(text: String, appletText: String?): String =
        if (appletText.isNullOrEmpty()) text else text.replace(APPLET_TEXT, appletText)

    /** A page path without its ".html" ending, the form routes compare. */
    fun normalizePath(path: String): String = path.substringBefore("?").removeSuffix(".html")

    /** Whether the text is a whole URL: a scheme and a host, such as "wss://example.com/chat". */
    fun isValidUrl(url: String?): Boolean =
        try {
            val uri = java.net.URI(url)
            !uri.scheme.isNullOrEmpty() && !uri.host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }

    /** The extension of a file name, without its dot; null when it has none. */
    fun getExtension(name: String): String? = name.substringAfterLast('.', "").ifEmpty { null }

    /** The image subtype a file name's extension names ("png", "svg+xml"), for a data URL; null for no image. */
    fun getImageType(src: String): String? =
        getMimeTypeFromExtension(getExtension(src.substringBefore("?")).orEmpty())?.takeIf { it.startsWith("image/") }?.removePrefix("image/")

    fun orDefault(value: String?, default: String): String = if (value.isNullOrEmpty()) default else value

    /** The encoding a call names, or the default's when it names none. */
    fun resolveEncoding(encoding: String, default: () -> String): String = encoding.ifEmpty { default() }
}

/** The MIME type of a file extension ("pdf" or ".PDF"), or null when it is unknown. */
fun getMimeTypeFromExtension(extension: String): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.removePrefix(".").lowercase())

/** The MIME type the file's extension names, or its name suggests, or null. */
fun File.getMimeType(): String? = getMimeTypeFromExtension(extension) ?: URLConnection.guessContentTypeFromName(name)
