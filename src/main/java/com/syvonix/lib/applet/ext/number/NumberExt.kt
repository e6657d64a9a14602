package com.syvonix.lib.applet.ext.number

/** The number, or [default] where it is NaN. */
fun Double.orDefault(default: Double): Double = if (isNaN()) default else this

/** The number, or [default] where there is none or it is NaN. */
fun Float?.floatOrDefault(default: Float = 1f): Float = if (this == null || isNaN()) default else this
