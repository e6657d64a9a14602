/*
 * Gives applet processes one Binder server in the host: onBind hands every binding the same stub.
 * Most of its methods forward to FinAppProcessManager, which keeps the running-applet records and
 * the callbacks used to reach applet activities; to hostEventRecorder for reports; or to
 * FinAppClient for starting applets and host features. An applet reports onAppCreate, and then
 * updateAppletId once a code-id start learns its app id, so that later closeApplet and
 * navigateBackApp broadcasts can find it. Answers to asynchronous calls go back through the
 * AppletIpc callback the caller passes in.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject
import com.syvonix.lib.applet.modules.common.hostEventRecorder

/**
 * The host's server, bound by each applet activity through the action
 * `<package>.action.APP_AIDL_SERVER`.
 */
class FinAppAidlService : Service() {

    /**
     * Binder calls from applet processes run on the host's Binder threads, which is why
     * FinAppProcessManager keeps its records in thread-safe lists and locks.
     */
    private val server = object : IFinAppAidlServer.Stub() {

        override fun registerCallback(callback: IFinAppAidlCallback?) {
            // RemoteCallbackList drops a callback when its process dies, so broadcasts reach only
            // live activities.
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

        // Any earlier record with the same appId is replaced, so a relaunched applet is listed
        // once.
        override fun onAppCreate(params: AppCreateParams) = FinAppProcessManager.onAppCreate(params)

        override fun getSessionId() = FinAppProcessManager.sessionId

        // Every record started under this codeId is replaced by a copy that carries the appId.
        override fun updateAppletId(codeId: String, appId: String) =
            FinAppProcessManager.updateAppletId(codeId, appId)

        // onAppletKilled and finishApplet only drop the record; neither asks an activity to close,
        // unlike finishRunningApplet.
        override fun onAppletKilled(appId: String?) = FinAppProcessManager.removeApplet(appId)

        override fun finishApplet(appId: String?) = FinAppProcessManager.removeApplet(appId)

        // An unknown appId does nothing; a known one is sent closeApplet through every callback,
        // and each activity acts only if the appId and taskId are its own.
        override fun finishRunningApplet(appId: String?) = FinAppProcessManager.finishRunningApplet(appId)

        /** A performance entry the applet recorded, for the host's listeners. */
        override fun dispatchEvent(appId: String, event: String) {
            FinAppTrace.d(TAG, "dispatchEvent $appId $event")
            // The entry is dropped if the host never asked for this appId's performance manager,
            // because only getAppletPerformanceManager creates one.
            FinAppProcessManager.dispatchPerformance(appId, event)
        }

        // Every report method passes its arguments to hostEventRecorder unchanged.
        override fun reportAppletStart(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, startTime: Long, desc: String, timestamp: Long, startType: String, path: String
        ) = hostEventRecorder.reportAppletStart(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, startTime, desc, timestamp, startType, path)

        override fun reportPageShow(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long
        ) = hostEventRecorder.reportPageShow(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, pageId, pagePath, timestamp)

        override fun reportPageHide(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long
        ) = hostEventRecorder.reportPageHide(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, pageId, pagePath, timestamp)

        override fun reportAppletStartFail(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, desc: String, timestamp: Long
        ) = hostEventRecorder.reportAppletStartFail(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, desc, timestamp)

        override fun reportAppletError(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, desc: String, timestamp: Long
        ) = hostEventRecorder.reportAppletError(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, desc, timestamp)

        /** The applet sends when it closed (the event's time), when it started and how long it stayed. */
        override fun reportAppletClose(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, timestamp: Long, startTime: Long, duration: Long, path: String
        ) = hostEventRecorder.reportAppletClose(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, timestamp, startTime, duration, path)

        override fun reportAccessException(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, url: String, desc: String, timestamp: Long
        ) = hostEventRecorder.reportAccessException(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, url, desc, timestamp)

        override fun reportCustomEvent(
            appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
            organId: String, apiUrl: String, eventType: String, eventName: String, timestamp: Long, payload: String
        ) = hostEventRecorder.reportCustomEvent(appletId, appletVersion, sequence, grayVersion, frameworkVersion,
            organId, apiUrl, eventType, eventName, timestamp, payload)
        // The same as the server variant, with no apiServer.
        override fun navigateToMiniProgram(
            appId: String, startParams: String, fromAppId: String, callerId: String?, callerType: String?, callback: AppletIpc
        ) = navigateToMiniProgramWithServer(null, appId, startParams, fromAppId, callerId, callerType, callback)

        /** The applet starts the way the host starts one; the caller hears that it did. */
        override fun navigateToMiniProgramWithServer(
            apiServer: String?, appId: String, startParams: String, fromAppId: String, callerId: String?,
            callerType: String?, callback: AppletIpc
        ) {
            FinAppTrace.d(TAG, "navigateToMiniProgram $appId from $fromAppId ($callerType $callerId)")
            // startParams is the Gson JSON of a StartParams; malformed text throws before the
            // callback is called.
            val params = gSon.fromJson(startParams, FinAppInfo.StartParams::class.java)
            // On success the callback gets a null result; a false return is reported as code -1.
            if (FinAppClient.appletApiManager.navigateToMiniProgram(this@FinAppAidlService, apiServer, appId, params, fromAppId)) {
                callback.onSuccess(null)
            } else {
                callback.onError(-1, "the SDK is not initialized")
            }
        }

        override fun navigateToApp(appId: String, info: String, callerId: String?, callerType: String?) {
            // The appId argument replaces any appId inside the JSON.
            val appInfo = gSon.fromJson(info, FinAppInfo::class.java).apply { this.appId = appId }
            FinAppClient.appletApiManager.navigateToApp(this@FinAppAidlService, appInfo)
        }

        // The record looked up is the one for fromAppId, the applet that opened appId; if none is
        // running, nothing is sent.
        override fun navigateBackApp(appId: String?, extraData: String?, fromAppId: String?) =
            FinAppProcessManager.navigateBackApp(appId, extraData, fromAppId)

        // Here and in chooseAvatar, only a host failure reaches the caller.
        override fun getPhoneNumber(callback: AppletIpc) = FinAppClient.appletHandler.getPhoneNumber(hostCallback(callback))

        // params must be the text of a JSON object, or the JSONObject constructor throws.
        override fun contact(params: String) = FinAppClient.appletHandler.contact(JSONObject(params))

        override fun launchApp(appParameter: String?) = FinAppClient.appletHandler.launchApp(appParameter)

        override fun feedback(bundle: Bundle) = FinAppClient.appletHandler.feedback(bundle)

        override fun chooseAvatar(callback: AppletIpc) = FinAppClient.appletHandler.chooseAvatar(hostCallback(callback))

        /** The host answers only a failure. */
        private fun hostCallback(callback: AppletIpc) = object : IAppletHandler.IAppletCallback {
            // A failure reaches the applet as code -1.
            override fun onFailure() = callback.onError(-1, "the host failed")
        }

        // params must be the text of a JSON object; it is handed to the host's getJSSDKConfig.
        override fun call(params: String, callback: AppletIpc) =
            FinAppClient.appletHandler.getJSSDKConfig(JSONObject(params), hostCallback(callback))
    }

    override fun onBind(intent: Intent?): IBinder = server

    companion object {
        private const val TAG = "FinAppAidlService"
    }
}
