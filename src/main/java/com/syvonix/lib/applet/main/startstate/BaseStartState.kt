/*
 * Base for start states: onCreate records a deferred start event stamped with the applet's start
 * time, and logLaunchTiming reports launch start and launch done to the event queue.
 */
package com.syvonix.lib.applet.main.startstate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal abstract class BaseStartState(activity: FinAppHomeActivity) : AbsFinAppletState(activity) {

    override fun onCreate() {
        super.onCreate()
        container.getEventRecorder().trackEvent("start", time = finAppInfo.startTime, immediately = false)
    }

    fun logLaunchTiming() {
        eventQueueManager.trackEvent("launch_applet_start", time = finAppInfo.launchTime)
        eventQueueManager.trackEvent("launch_applet_done")
    }

}
