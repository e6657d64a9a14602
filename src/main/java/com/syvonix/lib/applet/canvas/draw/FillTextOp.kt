package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

/**
 * Applies the string as the paint's font family, not as text to draw; the canvas is untouched.
 */
internal object FillTextOp : (Canvas, StylePaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: String) {
        paint.setFontFamily(params)
    }

}
