package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

/** Finds a readable local file for a picked URI: its own path, or a copy in the cache. */
object MediaResolver {

    class Resolved(val path: String?)

    fun resolve(context: Context, uri: Uri, mimeType: String?): Resolved? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return Resolved(uri.path)
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val extension = mimeType?.substringAfterLast('/', "")?.let { if (it.isEmpty()) "" else ".$it" }.orEmpty()
        val file = File(context.cacheDir, "picked_${System.nanoTime()}$extension")
        FileHashUtil.copyStreamTo(input, file.absolutePath)
        return Resolved(file.absolutePath)
    }
}
