/*
 * Ends the current subpath by closing the passed RoundedPath; the canvas and paint stay untouched.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object CloseSubpathOp : (Canvas, StylePaint, RoundedPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: RoundedPath) {
        params.close()
    }
}
