/*
 * Draws a bitmap, taken from a network URL or a local app file, with optional source cropping and
 * destination sizing. The first JSON element gives the path, resolved at construction; load reads
 * the coordinates by array length, fetches the bitmap through ImageLoader, fills the source and
 * destination rectangles, and posts the bitmap to onResult. draw paints only while a loaded,
 * unrecycled bitmap is held, passing it to the subclass's drawBitmap, so it does nothing until
 * load succeeds. release recycles the bitmap.
 */
package com.syvonix.lib.applet.canvas.paint.action

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.number.orDefault
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.canvas.draw.StylePaint
import org.json.JSONArray

abstract class ImageDrawAction(context: Context, private val data: JSONArray) : AbstractDrawAction<Bitmap>() {
    private var srcX = 0F
    private var srcY = 0F
    private var dx = 0F
    private var dy = 0F
    private var bitmap: Bitmap? = null
    /**
     * A size of zero or below means the bitmap's own width or height is used.
     */
    private var srcWidth = -1F
    private var srcHeight = -1F
    private var dWidth = -1F
    private var dHeight = -1F

    private val srcRect = Rect()
    private val dstRect = RectF()

    private val path: String

    init {
        val pathRaw = data.optString(0) ?: ""
        // Non-network paths need a FinAppHomeActivity context; any other Context makes the cast
        // throw a ClassCastException.
        path = if (URLUtil.isNetworkUrl(pathRaw)) {
            pathRaw
        } else {
            (context as FinAppHomeActivity).getAppConfig().getLocalFileAbsolutePath(context, pathRaw)
        }
    }

    open fun load(context: Context, onResult: (Bitmap) -> Unit) {
        // Only lengths 3, 5 and 9 are read; any other length leaves offsets at 0 and sizes at -1,
        // drawing the whole bitmap at its natural size at the origin.
        when (data.length()) {
            3 -> {
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()
            }
            5 -> {
                dx = data.optDouble(1).toFloat()
                dy = data.optDouble(2).toFloat()
                dWidth = data.optDouble(3, -1.0).orDefault(-1.0).toFloat()
                dHeight = data.optDouble(4, -1.0).orDefault(-1.0).toFloat()
                FinAppTrace.d(TAG, "onCreate(${data.length()} dx=$dx, dy=$dy, dWidth=$dWidth, dHeight=$dHeight)")
            }
            9 -> {
                srcX = data.optDouble(1, 0.0).orDefault(0.0).toFloat()
                srcY = data.optDouble(2, 0.0).orDefault(0.0).toFloat()
                srcWidth = data.optDouble(3, -1.0).orDefault(-1.0).toFloat()
                srcHeight = data.optDouble(4, -1.0).orDefault(-1.0).toFloat()
                dx = data.optDouble(5).toFloat()
                dy = data.optDouble(6).toFloat()
                dWidth = data.optDouble(7, -1.0).orDefault(-1.0).toFloat()
                dHeight = data.optDouble(8, -1.0).orDefault(-1.0).toFloat()
            }
        }

        ImageLoader.get(context).load(path, object : BitmapCallback {
            override fun onLoadSuccess(b: Bitmap) {
                bitmap = b
                val srcStartX = srcX.toInt()
                // An unset width crops to the right edge: for a 200-wide bitmap with srcX 50, the
                // end is 50 + 150 = 200.
                val srcEndX = srcStartX + (if (srcWidth <= 0) b.width - srcStartX else srcWidth.toInt())
                val srcStartY = srcY.toInt()
                val srcEndY = srcStartY + (if (srcHeight <= 0) b.height - srcStartY else srcHeight.toInt())
                srcRect.set(srcStartX, srcStartY, srcEndX, srcEndY)

                val dstStartX = dx
                // An unset destination size uses the full bitmap size, not the cropped size; a
                // 100-wide crop of a 200-wide bitmap with dWidth -1 is stretched to 200.
                val dstEndX = dstStartX + (if (dWidth <= 0) b.width.toFloat() else dWidth.toFloat())
                val dstStartY = dy
                val dstEndY = dstStartY + (if (dHeight <= 0) b.height.toFloat() else dHeight.toFloat())
                dstRect.set(dstStartX, dstStartY, dstEndX, dstEndY)
                FinAppTrace.d(TAG, "ImageDrawStep.execute srcRect=$srcRect dstRectF=$dstRect")

                // onResult goes through the main handler, so it runs there whatever thread
                // ImageLoader calls back on.
                MainHandler.get().post {
                    onResult(b)
                }
            }

            // On failure onResult is never called and bitmap stays null, so draw does nothing.
            override fun onLoadFailure() {
            }
        })
    }

    override fun prepare(paint: StylePaint) {
    }

    abstract fun drawBitmap(canvas: Canvas, bitmap: Bitmap, srcRect: Rect, dstRect: RectF, paint: StylePaint)

    override fun draw(canvas: Canvas, paint: StylePaint) {
        // The recycle check keeps draw from using a bitmap that release or other code has already
        // recycled.
        bitmap?.takeIf { !it.isRecycled }?.let {
            drawBitmap(canvas, it, srcRect, dstRect, paint)
        }
    }

    override fun finish(paint: StylePaint) {
    }

    override fun release() {
        bitmap?.takeIf { !it.isRecycled }?.recycle()
        bitmap = null
    }

    companion object {
        private const val TAG = "ImageDrawAction"
    }
}
