/*
 * Once the about-applet activity is created, this controller locks it to portrait. In float window
 * mode it leaves the requested orientation alone. The base class's creation handling runs first.
 */
package com.syvonix.lib.applet.adaptive.aspectratio

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.syvonix.lib.applet.adaptive.BaseAdaptive
import com.syvonix.lib.applet.modules.about.AboutAppletActivity

class AboutAppletStartupController(activity: AboutAppletActivity) : BaseAdaptive(activity) {

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        if (!isFloatWindowMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    companion object
}
