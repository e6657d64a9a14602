/*
 * Installs a dash path effect on the style paint, so strokes drawn with it afterwards come out
 * dashed.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.DashPathEffect

object PathEffectSetter : (Canvas, StylePaint, DashPathEffect) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, pathEffect: DashPathEffect) {
        paint.pathEffect = pathEffect
    }

}
