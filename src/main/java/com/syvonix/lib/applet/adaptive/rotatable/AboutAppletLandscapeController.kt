/*
 * Once the about-applet activity is created, this controller hands rotation to the user setting,
 * SCREEN_ORIENTATION_USER. In float window mode it leaves the orientation as it was.
 */
package com.syvonix.lib.applet.adaptive.rotatable

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.syvonix.lib.applet.adaptive.BaseAdaptive
import com.syvonix.lib.applet.modules.about.AboutAppletActivity

class AboutAppletLandscapeController(activity: AboutAppletActivity) : BaseAdaptive(activity) {

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        if (!isFloatWindowMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
}
