package com.syvonix.lib.applet.utils

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

object ColorUtil {

    /**
     * A colour is light when its relative luminance is at least one half, so dark text reads on it.
     */
    @JvmStatic
    fun isLightColor(@ColorInt color: Int): Boolean = ColorUtils.calculateLuminance(color) >= 0.5
}
