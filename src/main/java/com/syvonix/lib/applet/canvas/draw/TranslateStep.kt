/*
 * Shifts the canvas origin by the x and y in the first two JSON arguments, which create parses
 * once into a PointF.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.LazyDrawAction
import android.graphics.PointF
import org.json.JSONArray

internal class TranslateStep(private val args: JSONArray) : LazyDrawAction<PointF>() {
    override fun draw(canvas: Canvas, paint: StylePaint, value: PointF) {
        // The translation adds to earlier transforms until the canvas is restored.
        canvas.translate(value.x, value.y)
    }

    override fun create(): PointF {
        val x = args.optDouble(0).toFloat()
        val y = args.optDouble(1).toFloat()
        return PointF(x, y)
    }
}
