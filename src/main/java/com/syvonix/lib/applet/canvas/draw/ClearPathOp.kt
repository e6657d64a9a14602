/*
 * Empties the passed RoundedPath through reset, so nothing from earlier path commands remains;
 * nothing is drawn.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object ClearPathOp : (Canvas, StylePaint, RoundedPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: RoundedPath) {
        params.reset()
    }

}
