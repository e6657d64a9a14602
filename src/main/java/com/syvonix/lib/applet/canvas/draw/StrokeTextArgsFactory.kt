/*
 * Builds TextData from [text, x, y, maxWidth] for stroked text. getString throws if entry 0 is
 * absent, x and y read as NaN, and maxWidth is passed to SizeUtils.valueOrDefault with -1.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.display.SizeUtils
import org.json.JSONArray

internal class StrokeTextArgsFactory(private val args: JSONArray) : () -> CanvasContext.TextData {
    override fun invoke(): CanvasContext.TextData {
        val text = args.getString(0)
        val x = args.optDouble(1).toFloat()
        val y = args.optDouble(2).toFloat()
        val maxWidth = SizeUtils.valueOrDefault(args.optDouble(3), -1F).toFloat()
        return CanvasContext.TextData(text, x, y, maxWidth)
    }
}
