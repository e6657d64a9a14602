/*
 * Reads x, y, width and height from the first four JSON entries into RectData. Missing or
 * non-numeric entries become NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class RectArgsFactory(private val args: JSONArray) : () -> CanvasContext.RectData {
    override fun invoke(): CanvasContext.RectData {
        val x = args.optDouble(0).toFloat()
        val y = args.optDouble(1).toFloat()
        val width = args.optDouble(2).toFloat()
        val height = args.optDouble(3).toFloat()
        return CanvasContext.RectData(x, y, width, height)
    }
}
