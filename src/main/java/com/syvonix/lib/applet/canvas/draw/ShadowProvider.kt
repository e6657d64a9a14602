/*
 * Builds shadow parameters from a JSON array holding offset x, offset y, blur radius and an RGBA
 * colour array at index 3.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Color
import com.syvonix.lib.applet.canvas.draw.CanvasAttributes.ShadowParams
import org.json.JSONArray

internal class ShadowProvider(private val array: JSONArray) : () -> ShadowParams {
    override fun invoke(): ShadowParams {
        return array.run {
            val dx = optDouble(0).toFloat()
            val dy = optDouble(1).toFloat()
            val radius = optDouble(2).toFloat()
            // ShadowParams takes the radius first, ahead of the two offsets.
            ShadowParams(
                    radius,
                    dx,
                    dy,
                    getJSONArray(3).run {
                        // The colour array is ordered r, g, b, a, so index 3 supplies alpha; e.g.
                        // [0,0,0,128] gives half-transparent black.
                        Color.argb(optInt(3), optInt(0), optInt(1), optInt(2))
                    }
            )
        }
    }
}
