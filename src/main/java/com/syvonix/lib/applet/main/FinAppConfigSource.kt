package com.syvonix.lib.applet.main

import android.app.Activity
import java.lang.ref.WeakReference

/** The applet activities of this process, by the applet each one runs. */
object FinAppConfigSource {

    private val activities = mutableListOf<WeakReference<FinAppHomeActivity>>()

    @Synchronized
    fun add(activity: FinAppHomeActivity) {
        activities.add(WeakReference(activity))
    }

    @Synchronized
    fun remove(activity: FinAppHomeActivity) {
        activities.removeAll { it.get() == null || it.get() == activity }
    }

    /** The latest activity that runs [appletId] (any applet for a blank id), if one is alive. */
    @Synchronized
    fun getActivity(appletId: String): Activity? = activities.mapNotNull { it.get() }
        .lastOrNull { !it.isDestroyed && (appletId.isBlank() || it.getAppId() == appletId) }
}
