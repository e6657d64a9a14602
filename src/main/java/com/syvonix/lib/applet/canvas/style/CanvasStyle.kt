/*
 * Base type for fill and stroke styles, built from a JSON array whose first element names the
 * kind. Subclasses apply themselves to a StylePaint through fill or stroke, and reset is their
 * hook for dropping per-use state.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.StylePaint
import org.json.JSONArray

internal abstract class CanvasStyle(
    val canvasContext: CanvasContext,
    val type: String
) {
    companion object StyleFactory {
        /**
         * Element 0 selects the subclass, and the rest are read by position: "pattern" takes
         * strings at 1 and 2, "linear"/"radial" take arrays at 1 and 2, and "normal" takes an RGBA
         * array at 1. For example, ["normal",[255,0,0,255]] yields an opaque red ColorStyle. A
         * missing element 0 throws JSONException, and an unknown name throws
         * IllegalArgumentException.
         */
        fun create(canvasContext: CanvasContext, style: JSONArray): CanvasStyle {
            val type = style.getString(0)
            return when (type) {
                "pattern" -> PatternStyle(
                    canvasContext,
                    type,
                    style.getString(1),
                    style.getString(2)
                )
                "linear", "radial" -> GradientStyle(
                    canvasContext,
                    type,
                    style.optJSONArray(1),
                    style.optJSONArray(2)
                )
                "normal" -> ColorStyle(canvasContext, type, style.getJSONArray(1))
                else -> throw IllegalArgumentException("Create Style($type) error, unknown type($type).")
            }
        }
    }

    abstract fun fill(context: Context, paint: StylePaint)

    abstract fun stroke(context: Context, paint: StylePaint)

    abstract fun reset()
}
