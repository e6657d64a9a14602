package com.syvonix.lib.applet.display

import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection

/** Makes the directory, with its parents, where it does not exist yet. */
fun ensureDirectory(directory: File) {
    if (!directory.isDirectory) {
        directory.mkdirs()
    }
}

/** The file's type by its extension, such as "image/png", or null where it is not known. */
fun File.getMimeType(): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        ?: URLConnection.guessContentTypeFromName(name)

/** An extension for a type the system's table does not know: its subtype, such as "png" for "image/png". */
fun getExtensionFromMimeType(mimeType: String): String? =
    mimeType.substringAfterLast('/', "").substringBefore('+').ifEmpty { null }
