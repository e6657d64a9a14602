/*
 * Applies shadow parameters to the paint as a shadow layer, passing radius, offsets and colour in
 * the order setShadowLayer expects.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasAttributes.ShadowParams

internal object ShadowSetter : (Canvas, StylePaint, ShadowParams) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, shadow: ShadowParams) {
        paint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.shadowColor)
    }
}
