package com.syvonix.lib.applet.modules.debug

import android.content.Context

/** Whether debugging was turned on for one applet; it stays on across starts. */
class AppletDebugHelper(context: Context, private val appId: String) {

    private val preferences = context.getSharedPreferences("applet_debug", Context.MODE_PRIVATE)

    fun isDebugEnabled() = preferences.getBoolean(appId, false)
}
