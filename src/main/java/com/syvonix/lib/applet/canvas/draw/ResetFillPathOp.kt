/*
 * Clears the passed RoundedPath with reset, so that later path commands begin from an empty path.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object ResetFillPathOp : (Canvas, StylePaint, RoundedPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: RoundedPath) {
        params.reset()
    }
}
