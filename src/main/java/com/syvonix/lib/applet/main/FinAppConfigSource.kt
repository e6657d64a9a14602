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

    /**
     * The latest live activity that runs [appletId] (any applet for a blank id); else one being
     * destroyed, so that what it reports from its onDestroy still finds it.
     */
    @Synchronized
    fun getActivity(appletId: String): Activity? = activities.mapNotNull { it.get() }
        .filter { appletId.isBlank() || it.getAppId() == appletId }
        .let { running -> running.lastOrNull { !it.isDestroyed } ?: running.lastOrNull() }
}
