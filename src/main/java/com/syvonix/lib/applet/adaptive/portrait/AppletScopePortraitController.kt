/*
 * Once the applet scope setting activity is created, this controller locks it to portrait. In
 * float window mode the requested orientation is left unchanged, after the base creation handling
 * has run.
 */
package com.syvonix.lib.applet.adaptive.portrait

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.syvonix.lib.applet.adaptive.BaseAdaptive
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity

class AppletScopePortraitController(activity: AppletScopeSettingActivity) : BaseAdaptive(activity) {

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        if (!isFloatWindowMode) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
