package com.syvonix.lib.applet.checker

import android.content.Context
import com.syvonix.lib.applet.modules.debug.AppletDebugHelper

/** Whether an applet gets the console: any applet still in development, or one debugging is on for. */
object VConsoleChecker {

    fun isEnabled(context: Context, appId: String, appType: String?): Boolean =
        appType != "release" || AppletDebugHelper(context, appId).isDebugEnabled()
}
