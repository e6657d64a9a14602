/*
 * Builds an Android dash path effect from a JSON array, where element 0 holds the list of dash and
 * gap intervals and element 1 holds the phase.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.DashPathEffect
import org.json.JSONArray

internal class DashPathEffectProvider(private val array: JSONArray) : () -> DashPathEffect {
    override fun invoke(): DashPathEffect {
        // getJSONArray throws if element 0 is missing or not an array; non-numeric intervals
        // become NaN through optDouble.
        val intervals = array.getJSONArray(0).let { array ->
            FloatArray(array.length()) {
                array.optDouble(it).toFloat()
            }
        }
        val phase = array.optDouble(1).toFloat()
        return DashPathEffect(intervals, phase)
    }
}
