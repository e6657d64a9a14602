package com.syvonix.lib.applet.modules.media

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import com.syvonix.lib.applet.display.getMimeTypeFromExtension

/** One file the user picked in a system chooser, by its URI. */
class PickedMedia(private val uri: Uri) {

    fun uri(): Uri = uri

    /** The type the file's provider gives, else the one its name's extension names. */
    fun mimeType(context: Context): String? =
        context.contentResolver.getType(uri) ?: getMimeTypeFromExtension(displayName(context)?.substringAfterLast('.', "").orEmpty())

    /** The name the file's provider shows, else the URI's last segment. */
    fun displayName(context: Context): String? {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        }
        return uri.lastPathSegment
    }

    companion object {

        /** The files a chooser's result holds: several in its clip data, or one as its data. */
        fun fromIntent(data: Intent?): List<PickedMedia>? {
            val clip = data?.clipData
            if (clip != null && clip.itemCount > 0) {
                return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri?.let(::PickedMedia) }
            }
            return data?.data?.let { listOf(PickedMedia(it)) }
        }

        /** The files a chooser handed as streams in its extras. */
        @Suppress("DEPRECATION")
        fun fromExtras(extras: Bundle?): List<PickedMedia>? {
            val stream = extras?.get(Intent.EXTRA_STREAM) ?: return null
            return when (stream) {
                is Uri -> listOf(PickedMedia(stream))
                is List<*> -> stream.filterIsInstance<Uri>().map(::PickedMedia)
                else -> null
            }
        }

        /** Each picked file once, none when nothing was picked. */
        fun resolveAll(context: Context, items: List<PickedMedia>?): List<PickedMedia> =
            items.orEmpty().distinctBy { it.uri }
    }
}
