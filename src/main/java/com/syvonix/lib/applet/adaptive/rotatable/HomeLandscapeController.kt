/*
 * When the home controller is detached, it hands rotation back to the user setting, except in
 * float window mode. MainAdaptive's detach handling runs first.
 */
package com.syvonix.lib.applet.adaptive.rotatable

import android.content.pm.ActivityInfo

import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

class HomeLandscapeController(activity: FinAppHomeActivity) : MainAdaptive(activity) {

    override fun onDetached() {
        super.onDetached()

        if (!isFloatWindowMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
}
