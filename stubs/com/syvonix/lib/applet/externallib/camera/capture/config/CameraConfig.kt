// Stand-in for the EasyPhotos camera library's config (repackaged name kept): what the camera
// screen is to capture and where it stores it, set by CameraBuilder before the screen starts.
package com.syvonix.lib.applet.externallib.camera.capture.config

import android.app.Activity

class CameraConfig private constructor() {
    var storedDirPath: String? = null
    /** The longest recording, in milliseconds. */
    var maxCount = 0
    /** Whether the front camera is used. */
    var isEnabled = false
    /** "IMAGE", "VIDEO" or "ALL". */
    var captureType = "IMAGE"
    var activity: Activity? = null

    companion object {
        /** The one config the camera screen reads, started afresh for each capture. */
        var current = CameraConfig()
            private set

        @JvmStatic
        fun obtain(activity: Activity): CameraConfig = CameraConfig().also { current = it }
    }
}
