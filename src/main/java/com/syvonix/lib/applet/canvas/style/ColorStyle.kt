/*
 * Solid color style that converts an RGBA array to a packed color once and writes it to the fill
 * or stroke color of the paint.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Color
import com.syvonix.lib.applet.modules.ext.getIntAt
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.StylePaint
import org.json.JSONArray

internal class ColorStyle(
    canvasContext: CanvasContext,
    type: String,
    colorJA: JSONArray
) : CanvasStyle(canvasContext, type) {

    /**
     * The input is ordered r, g, b, a, so index 3 moves to the front for Color.argb. For example,
     * [255,0,0,128] gives a half-transparent red.
     */
    private val color: Int = Color.argb(
        colorJA.getIntAt(3),
        colorJA.getIntAt(0),
        colorJA.getIntAt(1),
        colorJA.getIntAt(2)
    )

    override fun reset() {
        // Nothing to do.
    }

    override fun fill(context: Context, paint: StylePaint) {
        paint.setFillColor(color)
    }

    override fun stroke(context: Context, paint: StylePaint) {
        paint.setStrokeColor(color)
    }
}
