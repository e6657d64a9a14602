// Stand-in for the EasyPhotos camera library's screen helper (repackaged name kept): the angle,
// in degrees, the activity's display is turned by.
package com.syvonix.lib.applet.externallib.easyphotos.cameralibrary.g

import android.app.Activity
import android.view.Surface

@Suppress("ClassName")
object e_2 {

    @Suppress("DEPRECATION")
    @JvmStatic
    fun a(activity: Activity): Int = when (activity.windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
