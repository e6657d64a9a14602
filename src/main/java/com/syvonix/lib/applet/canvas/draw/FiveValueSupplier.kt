/*
 * Reads x1, y1, x2, y2 and radius, in that order, from a JSON array into ArcToData as floats, for
 * ArcToOp; missing entries become NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasContext.ArcToData
import org.json.JSONArray

internal class FiveValueSupplier(private val array: JSONArray) : () -> ArcToData {

    override fun invoke(): ArcToData {
        val x1 = array.optDouble(0).toFloat()
        val y1 = array.optDouble(1).toFloat()
        val x2 = array.optDouble(2).toFloat()
        val y2 = array.optDouble(3).toFloat()
        val radius = array.optDouble(4).toFloat()
        return ArcToData(x1, y1, x2, y2, radius)
    }

}
