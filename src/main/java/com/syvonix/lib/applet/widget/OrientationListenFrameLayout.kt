/*
 * A FrameLayout that records the configuration orientation when constructed and later compares it
 * on each configuration change. It notifies at most one optional listener, and only when the
 * orientation value differs from the recorded one.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

class OrientationListenFrameLayout : FrameLayout {

    private var orientationListener: OrientationChangeListener? = null
    /**
     * Last orientation seen, as a Configuration orientation constant. It is the baseline for the
     * change check below.
     */
    private var orientation: Int = 0

    constructor(context: Context) : super(context) {
        orientation = context.resources.configuration.orientation
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = context.resources.configuration.orientation
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleRes: Int) : super(context, attrs, defStyleRes) {
        orientation = context.resources.configuration.orientation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val orientation = newConfig.orientation
        // A configuration change that keeps the same orientation, such as a locale change,
        // produces no callback.
        if (this.orientation != orientation) {
            this.orientation = orientation
            orientationListener?.onOrientationChanged(orientation)
        }
    }

    /**
     * Only one listener is held: a new one replaces the old one, and null removes it.
     */
    fun setOnOrientationChangedListener(listener: OrientationChangeListener?) {
        this.orientationListener = listener
    }

    interface OrientationChangeListener {
        fun onOrientationChanged(orientation: Int)
    }
}
