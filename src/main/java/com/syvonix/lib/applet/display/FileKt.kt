package com.syvonix.lib.applet.display

import java.io.File

/** Makes the directory, with its parents, where it does not exist yet. */
fun ensureDirectory(directory: File) {
    if (!directory.isDirectory) {
        directory.mkdirs()
    }
}

/** An extension for a type the system's table does not know: its subtype, such as "png" for "image/png". */
fun getExtensionFromMimeType(mimeType: String): String? =
    mimeType.substringAfterLast('/', "").substringBefore('+').ifEmpty { null }
