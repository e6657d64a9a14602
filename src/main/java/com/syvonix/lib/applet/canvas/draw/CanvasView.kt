/*
 * A View that serves as a CanvasHost and hands size changes and each onDraw pass to its
 * CanvasContext, which does the actual drawing. getBitmap renders the view into a new ARGB_8888
 * bitmap through draw, so the snapshot matches what onDraw paints. destroy only asks for a redraw,
 * using invalidate on the main thread and postInvalidate on other threads.
 */
package com.syvonix.lib.applet.canvas.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.display.ThreadUtils

internal class CanvasView(
    context: Context
) : View(context), CanvasHost {

    companion object {}

    override val canvasContext = CanvasContext(this)

    /**
     * The canvas id comes from the view tag, or "default" when no tag is set.
     */
    override fun getCanvasId(): String = tag?.toString() ?: "default"

    init {
        RectF()
        val bufferPaint = Paint()
        bufferPaint.setStyle(Paint.Style.STROKE)
        bufferPaint.setColor(Color.LTGRAY)
        bufferPaint.setAntiAlias(true)
        bufferPaint.setStrokeWidth(
            context.dp2pixels(
                1
            ).toFloat()
        )
        bufferPaint.setTextSize(
            context.dp2pixels(
                8
            ).toFloat()
        )
        bufferPaint.setPathEffect(
            DashPathEffect(
                floatArrayOf(
                    context.dp2pixels(
                        4
                    ).toFloat(),
                    context.dp2pixels(
                        4
                    ).toFloat()
                ),
                0f
            )
        )
        context.dp2pixels(
            8
        )
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Forwards the new pixel size to the context after the View's own handling in super has
        // run.
        canvasContext.onSizeChanged(width, height)
    }

    override fun getBitmap(): Bitmap {
        // createBitmap throws when width or height is zero, so this needs a view that has already
        // been laid out.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        canvas ?: return
        canvasContext.draw(canvas)
    }

    override fun destroy() {
        // invalidate may only be called on the UI thread, so other threads use postInvalidate,
        // which schedules the same request on the UI thread's loop.
        if (ThreadUtils.isMainThread()) {
            invalidate()
        } else {
            postInvalidate()
        }
    }
}
