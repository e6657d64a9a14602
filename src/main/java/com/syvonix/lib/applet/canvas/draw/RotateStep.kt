/*
 * Rotates the canvas by an angle that the first JSON argument gives in radians. The angle is
 * converted to degrees once, when the lazy value is created.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.LazyDrawAction
import com.syvonix.lib.applet.display.SizeUtils
import org.json.JSONArray

internal class RotateStep(private val args: JSONArray) : LazyDrawAction<Any>() {
    override fun draw(canvas: Canvas, paint: StylePaint, value: Any) {
        // The value is the Float from create, read back through Number.
        val radius = (value as Number).toFloat()
        rotate(canvas, paint, radius)
    }

    fun rotate(canvas: Canvas, paint: StylePaint, radius: Float) {
        canvas.rotate(radius)
    }

    override fun create(): Any {
        val radius = SizeUtils.valueOrDefault(args.optDouble(0), 0)
        // Canvas.rotate expects degrees, so π/2 radians becomes 90.
        val angle = Math.toDegrees(radius).toFloat()
        return angle
    }
}
