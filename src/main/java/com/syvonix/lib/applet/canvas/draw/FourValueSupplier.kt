/*
 * Reads a quadratic curve's control point and end point, in that order, from a JSON array as
 * floats; missing or non-numeric entries become NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasContext.QuadraticData
import org.json.JSONArray

internal class FourValueSupplier(private val array: JSONArray) : () -> QuadraticData {

    override fun invoke(): QuadraticData {
        val cpx = array.optDouble(0).toFloat()
        val cpy = array.optDouble(1).toFloat()
        val x = array.optDouble(2).toFloat()
        val y = array.optDouble(3).toFloat()
        return QuadraticData(cpx, cpy, x, y)
    }

}
