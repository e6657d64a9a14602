package com.syvonix.lib.applet.main.servicestate

import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** The applet exits for good: the service hears so, the host forgets it and the task ends. */
internal class DestroyingState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val eventData: String?
) : BaseServiceState(activity) {

    override fun onCreate() {
        super.onCreate()
        eventListener.notifyServiceSubscribeHandler("onAppExit", eventData ?: "{}", 0)
        val appId = finAppInfo.appId
        activity.invokeAidlServerApi("finishApplet") { finishApplet(appId) }
        activity.finishAndRemoveTask()
    }
}
