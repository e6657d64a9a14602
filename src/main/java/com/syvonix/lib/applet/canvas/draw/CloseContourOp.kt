/*
 * Closes the current contour of the passed RoundedPath by calling close; the canvas and paint take
 * no part.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object CloseContourOp : (Canvas, StylePaint, RoundedPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: RoundedPath) {
        params.close()
    }

}
