/*
 * Reads fields a to f of a 2D transform as floats from the object at index 0 of a JSON array and
 * builds MatrixData from them.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasContext.MatrixData
import org.json.JSONArray

internal class MatrixParamsSupplier(private val array: JSONArray) : () -> MatrixData {

    override fun invoke(): MatrixData {
        // getJSONObject throws a JSONException when entry 0 is missing or is not an object; absent
        // fields below become NaN.
        val matrix = array.getJSONObject(0)
        val a = matrix.optDouble("a").toFloat()
        val b = matrix.optDouble("b").toFloat()
        val c = matrix.optDouble("c").toFloat()
        val d = matrix.optDouble("d").toFloat()
        val e = matrix.optDouble("e").toFloat()
        val f = matrix.optDouble("f").toFloat()
        return MatrixData(a, d, c, b, e, f)
    }

}
