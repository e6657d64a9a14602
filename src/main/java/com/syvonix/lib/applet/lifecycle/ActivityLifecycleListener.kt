package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/** Hears the applet activity pause and resume. */
interface ActivityLifecycleListener {

    fun onPause()

    fun onResume()
}

/** The listeners the applet activity tells when it pauses and resumes. */
class ActivityLifecycleRegistry {

    private val listeners = CopyOnWriteArrayList<ActivityLifecycleListener>()

    fun addListener(listener: ActivityLifecycleListener) = listeners.addIfAbsent(listener)

    fun onPause() = listeners.forEach { it.onPause() }

    fun onResume() = listeners.forEach { it.onResume() }
}
