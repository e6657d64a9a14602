/*
 * Converts between dp, sp and pixels using a Context's display metrics, and the View overloads
 * delegate to their context. Pixel results are truncated toward zero, so 10 dp at density 2.625
 * gives 26 px, while pixel-to-dp and pixel-to-sp return unrounded floats.
 */
package com.syvonix.lib.applet.display

import android.content.Context
import android.view.View

fun Context.dip(dipValue: Int): Int {
    val scale = resources.displayMetrics.density
    return (dipValue * scale).toInt()
}

fun Context.dip(dipValue: Float): Int {
    val scale = resources.displayMetrics.density
    return (dipValue * scale).toInt()
}

fun Context.px2dip(pxValue: Int): Float {
    val scale = resources.displayMetrics.density
    return (pxValue / scale)
}

fun Context.px2sp(pxValue: Int): Float {
    val scale = resources.displayMetrics.scaledDensity
    return (pxValue / scale)
}

fun View.px2sp(pxValue: Int): Float {
    return context.px2sp(pxValue)
}

fun View.dip(dipValue: Int): Int {
    return context.dip(dipValue)
}

fun View.dip(dipValue: Float): Int {
    return context.dip(dipValue)
}
