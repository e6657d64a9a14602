/*
 * Builds PointData from entries 0 and 1 of a JSON array, and each coordinate is 0 when it is
 * missing or not a number.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasContext.PointData
import org.json.JSONArray

internal class PointSupplier(private val array: JSONArray) : () -> PointData {

    override fun invoke(): PointData {
        val x = array.optDouble(0, 0.0).toFloat()
        val y = array.optDouble(1, 0.0).toFloat()
        return PointData(x, y)
    }

}
