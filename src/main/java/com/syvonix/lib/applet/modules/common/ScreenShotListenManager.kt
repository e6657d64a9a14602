/*
 * A process-wide singleton, built on the application context, that callers start and stop. Between
 * the two calls, a content observer on the main thread re-queries the newest image after each
 * media-store change and hands its display name to the listener when it qualifies.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.MediaStore
import com.syvonix.lib.applet.utils.MainHandler
import java.util.Locale

/**
 * Watches the media store for new images while started, and reports each one whose name says it
 * is a screenshot, taken since the start, to [listener] (once per image).
 */
class ScreenShotListenManager private constructor(private val context: Context) {

    var listener: ScreenShotListener? = null

    private var observer: ContentObserver? = null
    private var startTime = 0L
    private var lastShot: String? = null

    fun start() {
        // Calling start twice keeps the first observer and its start time.
        if (observer != null) return
        startTime = System.currentTimeMillis()
        observer = object : ContentObserver(MainHandler.get()) {
            override fun onChange(selfChange: Boolean, uri: Uri?) = checkLatestImage()
        }.also {
            context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, it)
        }
    }

    fun stop() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }

    private fun checkLatestImage() {
        val columns = arrayOf(MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED)
        context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
            "${MediaStore.Images.ImageColumns.DATE_ADDED} DESC, ${MediaStore.Images.ImageColumns._ID} DESC")?.use { cursor ->
            if (!cursor.moveToFirst()) return
            val name = cursor.getString(0) ?: return
            // DATE_ADDED is in seconds. For example, second 5000 becomes 5_000_000 ms, which still
            // passes for a start time of up to 5_001_000 ms because of the one-second slack below.
            val added = cursor.getLong(1) * 1000
            // The keyword test ignores case by lowercasing with the root locale.
            val lower = name.lowercase(Locale.ROOT)
            if (added >= startTime - 1000 && name != lastShot && KEYWORDS.any { lower.contains(it) }) {
                // One image can fire several change notifications, and each one finds the same
                // newest name, so remembering it sends that image once.
                lastShot = name
                listener?.onShot(name)
            }
        }
    }

    interface ScreenShotListener {
        fun onShot(event: String)
    }

    companion object {
        private val KEYWORDS = arrayOf("screenshot", "screen_shot", "screen-shot", "screencapture", "screen_capture", "截屏", "截图")

        @Volatile
        private var instance: ScreenShotListenManager? = null

        fun getInstance(context: Context): ScreenShotListenManager =
            instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton holds no activity.
                instance ?: ScreenShotListenManager(context.applicationContext).also { instance = it }
            }
    }
}
