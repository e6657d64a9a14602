/*
 * Calls close on the given RoundedPath to end its current contour; nothing is drawn to the canvas.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object ClosePathOp : (Canvas, StylePaint, RoundedPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: RoundedPath) {
        params.close()
    }

}
