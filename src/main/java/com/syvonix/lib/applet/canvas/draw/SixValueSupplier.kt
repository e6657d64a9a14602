/*
 * Reads the six numbers of a cubic Bézier call from a JSON array, first the two control points and
 * then the end point. They are stored as floats for CubicToOp, and missing entries become NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasContext.BezierData
import org.json.JSONArray

internal class SixValueSupplier(private val array: JSONArray) : () -> BezierData {

    override fun invoke(): BezierData {
        val cp1x = array.optDouble(0).toFloat()
        val cp1y = array.optDouble(1).toFloat()
        val cp2x = array.optDouble(2).toFloat()
        val cp2y = array.optDouble(3).toFloat()
        val x = array.optDouble(4).toFloat()
        val y = array.optDouble(5).toFloat()
        return BezierData(cp1x, cp1y, cp2x, cp2y, x, y)
    }

}
