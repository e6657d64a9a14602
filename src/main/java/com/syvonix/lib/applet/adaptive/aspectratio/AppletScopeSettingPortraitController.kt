/*
 * Once the applet scope setting activity is created, this controller locks it to portrait. In
 * float window mode it leaves the requested orientation alone, after the base creation handling
 * has run.
 */
package com.syvonix.lib.applet.adaptive.aspectratio

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.syvonix.lib.applet.adaptive.BaseAdaptive
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity

class AppletScopeSettingPortraitController(activity: AppletScopeSettingActivity) : BaseAdaptive(activity) {

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        if (!isFloatWindowMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
