/*
 * Resumes an already loaded applet: logs launch timing, shows pages, resumes the delegate, then
 * runs the event queue if the API engine is ready, or restarts it.
 */
package com.syvonix.lib.applet.main.startstate

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The state for warm starting.
 */
internal class WarmStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    override fun onCreate() {
        super.onCreate()
        resumeWarmStart()
    }

    private fun resumeWarmStart() {
        logLaunchTiming()
        pageManager?.setVisible(true)
        containerDelegate.resume()
        if (apiEngine.isReady()) {
            eventQueue.enterRunState(true)
        } else {
            eventQueue.enterRestarting()
        }
    }
}
