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
     * The latest activity that runs [appletId] (any applet for a blank id), until its onDestroy
     * has removed it: what it reports while it is destroyed still finds it.
     */
    @Synchronized
    fun getActivity(appletId: String): Activity? = activities.mapNotNull { it.get() }
        .lastOrNull { appletId.isBlank() || it.getAppId() == appletId }
}
