package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppBaseActivity

/**
 * The host's server, bound by each applet activity through the action
 * `<package>.action.APP_AIDL_SERVER`.
 */
class FinAppAidlService : Service() {

    private val server = object : IFinAppAidlServer.Stub() {

        override fun registerCallback(callback: IFinAppAidlCallback?) {
            FinAppProcessManager.callbacks.register(callback)
        }

        override fun unregisterCallback(callback: IFinAppAidlCallback?) {
            FinAppProcessManager.callbacks.unregister(callback)
        }

        /** The host sets no animation of its own: 0 keeps the system's. */
        override fun getActivityTransitionAnim(): Map<String, Int> = mapOf(
            FinAppBaseActivity.MAP_KEY_TO_FRONT_ENTER_ANIM to 0,
            FinAppBaseActivity.MAP_KEY_TO_FRONT_EXIT_ANIM to 0,
            FinAppBaseActivity.MAP_KEY_TO_BACK_ENTER_ANIM to 0,
            FinAppBaseActivity.MAP_KEY_TO_BACK_EXIT_ANIM to 0
        )

        override fun onAppCreate(params: AppCreateParams) = FinAppProcessManager.onAppCreate(params)

        override fun getSessionId() = FinAppProcessManager.sessionId

        override fun updateAppletId(codeId: String, appId: String) =
            FinAppProcessManager.updateAppletId(codeId, appId)

        override fun onAppletKilled(appId: String?) = FinAppProcessManager.removeApplet(appId)

        override fun finishApplet(appId: String?) = FinAppProcessManager.removeApplet(appId)

        override fun finishRunningApplet(appId: String?) = FinAppProcessManager.finishRunningApplet(appId)

        override fun dispatchEvent(appId: String?, event: String?) {
            FinAppTrace.d(TAG, "dispatchEvent $appId $event")
        }
    }

    override fun onBind(intent: Intent?): IBinder = server

    companion object {
        private const val TAG = "FinAppAidlService"
    }
}
