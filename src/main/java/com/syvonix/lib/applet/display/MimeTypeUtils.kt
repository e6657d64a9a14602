package com.syvonix.lib.applet.display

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

    fun orDefault(value: String?, default: String): String = if (value.isNullOrEmpty()) default else value
}
