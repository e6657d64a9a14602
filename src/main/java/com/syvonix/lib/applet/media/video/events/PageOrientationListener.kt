/*
 * Turns raw sensor angles from OrientationEventListener into one of three rotation values (0, 90
 * or -90). It calls the abstract onRotationChanged only when the resulting value changes, and
 * subclasses decide how to react.
 */
package com.syvonix.lib.applet.media.video.events

import android.app.Activity
import android.content.Context
import android.view.OrientationEventListener

import com.syvonix.lib.applet.externallib.easyphotos.cameralibrary.g.e_2

internal abstract class PageOrientationListener(context: Context) : OrientationEventListener(context) {

    /**
     * Starts at -1, which the mapping never returns, so the first known angle always fires a
     * callback unless an Activity context seeded this value in init.
     */
    private var orientation: Int = -1

    init {
        initOrientation(context)
    }

    private fun initOrientation(context: Context) {
        if (context is Activity) {
            orientation = mapAngleToRotation(e_2.a(context))
        }
    }

    override fun onOrientationChanged(angle: Int) {
        if (angle == ORIENTATION_UNKNOWN) {
            return
        }
        val newOrientation = mapAngleToRotation(angle)
        if (orientation != newOrientation) {
            onRotationChanged(newOrientation)
            orientation = newOrientation
        }
    }

    private fun mapAngleToRotation(angle: Int): Int {
        // For example, 30 or 350 give 0, 270 gives 90, and 100 gives -90.
        return when {
            (angle in 0..45 || angle >= 315) -> 0
            (angle in 180..314) -> 90
            else -> -90
        }
    }

    abstract fun onRotationChanged(rotation: Int)
}
