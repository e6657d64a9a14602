/*
 * Passes a font weight string from the command arguments straight to the StylePaint.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object FontWeightSetter : (Canvas, StylePaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: String) {
        paint.setFontWeight(params)
    }

}
