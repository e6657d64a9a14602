/*
 * Appends a rounded corner to the passed RoundedPath from the two points and radius in ArcToData;
 * the canvas and paint go unused.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.ArcToData
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object ArcToOp : (Canvas, StylePaint, RoundedPath, ArcToData) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, path: RoundedPath, params: ArcToData) {
        path.addRoundCorner(params.x1, params.y1, params.x2, params.y2, params.radius)
    }

}
