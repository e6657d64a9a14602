/*
 * Reads an x and y pair from a JSON array as floats; an absent or non-numeric entry falls back to
 * 0.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasContext.PointData
import org.json.JSONArray

internal class OriginPointSupplier(private val array: JSONArray) : () -> PointData {

    override fun invoke(): PointData {
        val x = array.optDouble(0, 0.0).toFloat()
        val y = array.optDouble(1, 0.0).toFloat()
        return PointData(x, y)
    }

}
