/*
 * Once the about-applet activity is created, this controller locks it to portrait. In float window
 * mode the requested orientation is left unchanged, after the base creation handling has run.
 */
package com.syvonix.lib.applet.adaptive.portrait

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.syvonix.lib.applet.adaptive.BaseAdaptive
import com.syvonix.lib.applet.modules.about.AboutAppletActivity

class AboutAppletPortraitController(activity: AboutAppletActivity) : BaseAdaptive(activity) {

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        if (!isFloatWindowMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
