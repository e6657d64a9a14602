package com.syvonix.lib.applet.main.servicestate

import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** The applet is closed by its user: the service hears so and the applet leaves the screen. */
internal class ClosingState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val eventData: String?
) : BaseServiceState(activity) {

    override fun onCreate() {
        super.onCreate()
        eventListener.notifyServiceSubscribeHandler("onAppEnterBackground", eventData ?: "{}", 0)
        activity.finish()
    }
}
