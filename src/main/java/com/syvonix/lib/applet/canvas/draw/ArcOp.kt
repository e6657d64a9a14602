/*
 * Adds a canvas arc to a rounded path, passing params.endAngle as the angle after startAngle. An
 * end angle that is a whole number of turns, zero included, is added as two equal arcs.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.ArcData
import com.syvonix.lib.applet.canvas.path.RoundedPath
import kotlin.math.abs

internal object ArcOp : (Canvas, StylePaint, RoundedPath, ArcData) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, path: RoundedPath, params: ArcData) {
        // A full turn is drawn as two half arcs
        if (abs(params.endAngle) % 360 == 0f) {
            // For -360 this gives two arcs of -180, the second starting at startAngle - 180.
            val halfAngle = params.endAngle / 2
            path.arcTo(params.bounds, params.startAngle, halfAngle, false)
            path.arcTo(params.bounds, params.startAngle + halfAngle, halfAngle, false)
        } else {
            path.arcTo(params.bounds, params.startAngle, params.endAngle, false)
        }
    }

}
