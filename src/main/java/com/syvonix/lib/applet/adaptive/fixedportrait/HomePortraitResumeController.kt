/*
 * When the home controller is detached, it requests portrait orientation again, except in float
 * window mode. MainAdaptive's own detach handling runs before this.
 */
package com.syvonix.lib.applet.adaptive.fixedportrait

import android.content.pm.ActivityInfo

import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

class HomePortraitResumeController(activity: FinAppHomeActivity) : MainAdaptive(activity) {

    override fun onDetached() {
        super.onDetached()

        if (!isFloatWindowMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
