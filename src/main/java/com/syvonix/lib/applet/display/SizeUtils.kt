package com.syvonix.lib.applet.display

/** Number helpers for sizes read from JSON. */
object SizeUtils {

    /** The value, or the default where the value is NaN (as optDouble gives for a missing entry). */
    fun valueOrDefault(value: Double, default: Number): Double = if (value.isNaN()) default.toDouble() else value

    fun orZero(value: Int?): Int = value ?: 0

    fun isEqualTo(value: Int?, other: Int) = value == other

    fun orZero(value: Float?): Float = value ?: 0f

    fun toFloat(value: Number?): Float = value?.toFloat() ?: 0f
}
