package com.syvonix.lib.applet.display

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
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

/**
 * Writes the image at [src] to [dst] in [format], lowering the quality from 90 by tens until it
 * takes at most [maxBytes] (PNG has no quality, so it is written once). False when [src] is no image.
 */
fun compressImage(src: String, dst: String, format: Bitmap.CompressFormat, maxBytes: Long): Boolean {
    val bitmap = BitmapFactory.decodeFile(src) ?: return false
    val out = ByteArrayOutputStream()
    var quality = 90
    do {
        out.reset()
        bitmap.compress(format, quality, out)
        quality -= 10
    } while (out.size() > maxBytes && quality > 0 && format != Bitmap.CompressFormat.PNG)
    File(dst).writeBytes(out.toByteArray())
    return true
}
