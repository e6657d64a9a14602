package com.syvonix.lib.applet.ext.number

/** The number, or [default] where it is NaN. */
fun Double.orDefault(default: Double): Double = if (isNaN()) default else this
