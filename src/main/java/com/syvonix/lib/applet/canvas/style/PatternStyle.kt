package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.StylePaint
import com.syvonix.lib.applet.canvas.paint.action.ImageDrawAction
import org.json.JSONArray

/**
 * An image pattern, tiled from the canvas origin as [repetition] says ("repeat", "repeat-x",
 * "repeat-y" or "no-repeat"). The image loads as drawImage's does; until it has, fill and stroke
 * leave the paint as it is, and the canvas is redrawn once it is there.
 */
internal class PatternStyle(
    canvasContext: CanvasContext,
    type: String,
    image: String,
    repetition: String
) : CanvasStyle(canvasContext, type) {

    private var shader: Shader? = null

    init {
        val tileX = if (repetition == "repeat" || repetition == "repeat-x") Shader.TileMode.REPEAT else Shader.TileMode.DECAL
        val tileY = if (repetition == "repeat" || repetition == "repeat-y") Shader.TileMode.REPEAT else Shader.TileMode.DECAL
        object : ImageDrawAction(canvasContext.context, JSONArray().put(image)) {
            override fun drawBitmap(canvas: Canvas, bitmap: Bitmap, srcRect: Rect, dstRect: RectF, paint: StylePaint) {
            }
        }.load(canvasContext.context) {
            shader = BitmapShader(it, tileX, tileY)
            canvasContext.invalidate()
        }
    }

    override fun reset() {
        // Nothing to do.
    }

    override fun fill(context: Context, paint: StylePaint) {
        shader?.let { paint.setFillShader(it) }
    }

    override fun stroke(context: Context, paint: StylePaint) {
        shader?.let { paint.setStrokeShader(it) }
    }
}
