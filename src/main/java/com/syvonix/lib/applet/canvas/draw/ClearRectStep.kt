/*
 * Clears a rectangle to transparent pixels, building it once from the x, y, width and height in
 * the step's JSON arguments.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.LazyDrawAction
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import org.json.JSONArray

internal class ClearRectStep(private val args: JSONArray) : LazyDrawAction<RectF>() {
    override fun draw(canvas: Canvas, paint: StylePaint, value: RectF) {
        canvas.save()
        canvas.clipRect(value)
        // CLEAR mode sets the pixels to zero alpha instead of blending. The clip keeps this inside
        // the rectangle, and restore removes the clip again.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.restore()
    }

    override fun create(): RectF {
        val x = args.optDouble(0).toFloat()
        val y = args.optDouble(1).toFloat()
        val width = args.optDouble(2).toFloat()
        val height = args.optDouble(3).toFloat()
        // Example: [10, 20, 30, 40] gives left 10, top 20, right 40, bottom 60. Missing entries
        // read as NaN.
        return RectF(x, y, x + width, y + height)
    }
}
