/*
 * Converts a composite operation name, read from index 0 of a JSON array, into a PorterDuff
 * transfer mode. Source names map to the SRC modes and destination names to the DST modes. Blend
 * names such as multiply or screen map to PorterDuff modes of the same name.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import org.json.JSONArray

internal class XferModeProvider(private val array: JSONArray) : () -> PorterDuffXfermode {
    /**
     * Matching is exact and case-sensitive, so "Multiply" falls through to SRC_OVER; a newly
     * supported name needs its own branch here.
     */
    override fun invoke(): PorterDuffXfermode {
        // "lighter" maps to ADD, which sums colours. A missing or unknown name falls back to the
        // canvas default, SRC_OVER.
        return PorterDuffXfermode(array.optString(0).let { mode ->
            when (mode) {
                "source-atop" -> PorterDuff.Mode.SRC_ATOP
                "source-in" -> PorterDuff.Mode.SRC_IN
                "source-out" -> PorterDuff.Mode.SRC_OUT
                "source-over" -> PorterDuff.Mode.SRC_OVER

                "destination-atop" -> PorterDuff.Mode.DST_ATOP
                "destination-in" -> PorterDuff.Mode.DST_IN
                "destination-out" -> PorterDuff.Mode.DST_OUT
                "destination-over" -> PorterDuff.Mode.DST_OVER

                "lighter" -> PorterDuff.Mode.ADD
                "xor" -> PorterDuff.Mode.XOR
                "darken" -> PorterDuff.Mode.DARKEN
                "multiply" -> PorterDuff.Mode.MULTIPLY
                "overlay" -> PorterDuff.Mode.OVERLAY
                "screen" -> PorterDuff.Mode.SCREEN
                "lighten" -> PorterDuff.Mode.LIGHTEN

                else -> PorterDuff.Mode.SRC_OVER
            }
        })
    }
}
