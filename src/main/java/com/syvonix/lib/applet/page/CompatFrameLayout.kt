/*
 * FrameLayout that drops layout transitions on one device model and forwards them to FrameLayout
 * everywhere else.
 */
package com.syvonix.lib.applet.page

import android.animation.LayoutTransition
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 对 setLayoutTransition 做机型兼容的FrameLayout
 */
class CompatFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Skips only when all three fields match.
     */
    private fun setLayoutTransitionCompatibility(transition: LayoutTransition?) {
        // GiONEE GN9008 (API 22) 上跳过 LayoutTransition
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BRAND == "GiONEE" && Build.PRODUCT == "GN9008") {
            return
        }
        super.setLayoutTransition(transition)
    }

    /**
     * Overriding the public setter sends every caller through the device check before the
     * framework setter runs.
     */
    override fun setLayoutTransition(transition: LayoutTransition?) {
        setLayoutTransitionCompatibility(transition)
    }

}
