package com.syvonix.lib.applet.utils

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

object ColorUtil {

    /**
     * A colour is light when its relative luminance is at least one half, so dark text reads on it.
     */
    @JvmStatic
    fun isLightColor(@ColorInt color: Int): Boolean = ColorUtils.calculateLuminance(color) >= 0.5

    /**
     * A colour as the applet's CSS writes it: "#rgb", "#rrggbb", "#rrggbbaa" (alpha last),
     * "rgb(r, g, b)", "rgba(r, g, b, a)" or a colour name; none is black.
     */
    @JvmStatic
    @ColorInt
    fun parseColor(color: String?): Int {
        val text = (color ?: "#000000").trim()
        if (text.startsWith("rgb")) {
            val parts = text.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
            val alpha = parts.getOrNull(3)?.toFloat()?.let { (it * 255).toInt() } ?: 255
            return Color.argb(alpha, parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        }
        val hex = text.removePrefix("#")
        return when {
            !text.startsWith("#") -> Color.parseColor(text)
            hex.length == 3 -> Color.parseColor("#" + hex.map { "$it$it" }.joinToString(""))
            hex.length == 8 -> Color.parseColor("#" + hex.substring(6) + hex.substring(0, 6))
            else -> Color.parseColor(text)
        }
    }
}
