/*
 * Shows an animated GIF in an ImageView. Byte data goes to a GifAdapter, and each frame the
 * adapter reports is set as the view's bitmap. Callers load data with setGif and then call start
 * and stop for playback. When the view leaves its window, the adapter is released.
 */
package com.syvonix.lib.applet.media.gif

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView

@SuppressLint("AppCompatCustomView")
class GifImageView constructor(context: Context, attributeSet: AttributeSet? = null) : ImageView(context, attributeSet), GifView {

    private val gifAdapter by lazy { GifAdapter() }

    init {
        gifAdapter.setFrameListener(object : GifAdapter.FrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                setImageBitmap(bitmap)
            }
        })
    }

    fun setGif(data: ByteArray) {
        gifAdapter.load(data)
    }

    fun start() {
        gifAdapter.start()
    }

    fun stop() {
        gifAdapter.stop()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.release()
    }

    fun getGifHeight(): Int = gifAdapter.height()

    fun getGifWidth(): Int = gifAdapter.width()
}
