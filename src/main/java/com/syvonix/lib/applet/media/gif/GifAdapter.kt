/*
 * Plays a decoded GIF by drawing it into a fresh bitmap on each tick and handing that bitmap to
 * the listener. Ticks repeat every 40 ms on the main looper only for Animatable drawables, so a
 * still image is drawn once per start.
 */
package com.syvonix.lib.applet.media.gif

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

/**
 * Plays a GIF: while started it draws the current frame and hands it to the listener. Before
 * Android 9, which has no animated decoder, the first frame stands still.
 */
class GifAdapter {

    interface FrameListener {
        fun onFrame(bitmap: Bitmap?)
    }

    private var gif: Drawable? = null
    private var listener: FrameListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val drawable = gif ?: return
            val frame = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888)
            drawable.draw(Canvas(frame))
            listener?.onFrame(frame)
            if (drawable is Animatable) handler.postDelayed(this, FRAME_MS)
        }
    }

    fun setFrameListener(listener: FrameListener) {
        this.listener = listener
    }

    fun load(data: ByteArray) {
        stop()
        // From Android 9 the decoder can return an Animatable drawable for an animated GIF;
        // earlier only the first frame is decoded. Bounds are set to the natural size because a
        // drawable draws inside its bounds.
        gif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)))
        } else {
            BitmapDrawable(null, BitmapFactory.decodeByteArray(data, 0, data.size))
        }.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
    }

    fun start() {
        // Stopping first leaves a single tick chain pending; the first tick runs at once on the
        // caller's thread.
        stop()
        (gif as? Animatable)?.start()
        tick.run()
    }

    fun stop() {
        handler.removeCallbacks(tick)
        (gif as? Animatable)?.stop()
    }

    fun release() {
        stop()
        gif = null
    }

    fun width(): Int = gif?.intrinsicWidth ?: 0

    fun height(): Int = gif?.intrinsicHeight ?: 0

    companion object {
        private const val FRAME_MS = 40L
    }
}
