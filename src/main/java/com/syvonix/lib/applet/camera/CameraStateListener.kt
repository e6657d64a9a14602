/*
 * Listens to CameraManager on behalf of a CameraLayout and, when a camera closes, removes the
 * layout's first CameraHost child; open and switch events are ignored.
 */
package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.media.CameraHost
import com.syvonix.lib.applet.media.CameraManager

class CameraStateListener(private val layout: CameraLayout) : CameraManager.CameraCallback {

    override fun onOpened(cameraId: Int) {

    }

    override fun onClosed(cameraId: Int) {
        if (layout.childCount <= 0) {
            return
        }
        // Only one preview is removed for each close event.
        for (index in 0 until layout.childCount) {
            val view = layout.getChildAt(index)
            if (view is CameraHost) {
                layout.removeView(view)
                break
            }
        }
    }

    override fun onSwitched(id: Int) {

    }
}
