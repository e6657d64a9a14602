package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.media.video.context.PlayerContext
import com.syvonix.lib.applet.media.video.context.VideoPlayer
import com.syvonix.lib.applet.utils.ColorUtil
import java.io.File

/**
 * The view a page's player shows in: the video's renderer, the poster or last frame until it
 * plays, the danmu and the controls ([VideoPlayerHost]).
 */
@SuppressLint("ViewConstructor")
class VideoPlayerView(context: Context, private val player: PlayerContext) : FrameLayout(context) {

    private val renderer = Renderer(context)
    private val poster = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val danmu = FrameLayout(context).apply { visibility = GONE }
    private val host = VideoPlayerHost(context, player)
    private var onSurfaceAvailable: ((Surface) -> Unit)? = null

    private val posterListener = object : PlayerContext.PosterListener {
        override fun onPosterLoaded(bitmap: Bitmap, from: String) = poster.setImageBitmap(bitmap)
    }

    /** The poster shows until the video plays; once prepared, the video's size sets how it fits. */
    private val stateListener = VideoPlayer.VideoStateListener { _, state ->
        if (state == 3) renderer.setVideoSize(player.getVideoWidth(), player.getVideoHeight())
        poster.visibility = if (state == 4) GONE else VISIBLE
        host.updateControls()
    }

    init {
        setBackgroundColor(Color.BLACK)
        for (child in listOf(renderer, poster, danmu, host)) addView(child, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        renderer.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                onSurfaceAvailable?.invoke(Surface(texture))
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }
    }

    fun getRenderer() = renderer

    fun getHost() = host

    /** Shows the player: its poster, or [frame] when one is given. */
    fun bind(position: Int, playerId: String, frame: Bitmap?) {
        player.setPosterListener(posterListener)
        frame?.let { poster.setImageBitmap(it) }
        player.addListener(stateListener)
    }

    /** Lets the player go, with the frame it showed last. */
    fun unbind(): Bitmap? {
        player.removeListener(stateListener)
        return renderer.captureFrame()
    }

    fun setOnSurfaceAvailable(callback: (Surface) -> Unit) {
        onSurfaceAvailable = callback
        renderer.surfaceTexture?.let { callback(Surface(it)) }
    }

    fun setDanmuEnable(enable: Boolean) {
        danmu.visibility = if (enable) VISIBLE else GONE
    }

    /** A danmu runs across the view, one line under the last, and goes. */
    fun sendDanmu(text: String, color: String) {
        val line = TextView(context).apply {
            this.text = text
            setTextColor(ColorUtil.parseColor(color))
        }
        danmu.addView(line, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        line.translationY = (danmu.childCount - 1) % 5 * line.textSize * 1.5f
        line.translationX = width.toFloat()
        line.animate().translationX(-width.toFloat()).setDuration(5000).withEndAction { danmu.removeView(line) }
    }

    /** The frame shown, with its size; no file or uri is written. */
    fun takeSnapshot(callback: (Bitmap?, File?, Uri?, Int, Int, Boolean) -> Unit) {
        val frame = renderer.captureFrame()
        callback(frame, null, null, frame?.width ?: 0, frame?.height ?: 0, frame != null)
    }

    /** Shows the video as the page's objectFit says: whole ("contain"), filling and cut ("cover"), or stretched ("fill"). */
    class Renderer(context: Context) : TextureView(context) {
        private var videoWidth = 0
        private var videoHeight = 0
        private var fitMode = "contain"

        fun captureFrame(): Bitmap? = if (isAvailable) bitmap else null

        fun setVideoSize(width: Int, height: Int) {
            videoWidth = width
            videoHeight = height
            fit()
        }

        fun setObjectFitMode(mode: String) {
            fitMode = mode
            fit()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            fit()
        }

        private fun fit() {
            if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return
            val scaleX = width.toFloat() / videoWidth
            val scaleY = height.toFloat() / videoHeight
            val scale = if (fitMode == "cover") maxOf(scaleX, scaleY) else minOf(scaleX, scaleY)
            setTransform(Matrix().apply {
                if (fitMode != "fill") setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
            })
        }
    }
}
