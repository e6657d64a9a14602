/*
 * Handles buttonOpenTypeEvent by dispatching on the param's method field to the action a button's
 * open type asks for. A phone number request first goes through AppletScopeManager and reaches the
 * IPC layer only if the scope is granted. The contact, launchApp, chooseAvatar and feedback
 * methods are forwarded through apiListener.invokeIpc, while share opens the forward menu
 * directly. Before contact is forwarded, a default title and page path are filled in from the host
 * activity. A method value not listed here produces no callback.
 */
package com.syvonix.lib.applet.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.api.userDeny
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

class ButtonModule(context: Context, private val apiListener: ApiListener) : BaseApi(context) {

    companion object {
        private const val TAG = "ButtonModule"
    }

    private val appContext = apiListener.appContext

    override fun apis(): Array<String> {
        return arrayOf(
            "buttonOpenTypeEvent"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event param=$param")
        if (event == null || param == null) {
            return
        }
        val method = param.optString("method") ?: return
        when (method) {
            "getPhoneNumber" -> {
                // A null appId is passed to the scope manager as an empty string.
                val mgr = AppletScopeManager(context, appContext.appId ?: "")
                val scope = ScopeRequest()
                scope.addScope("scope.getPhoneNumber")
                scope.setAlwaysRequest(true)
                mgr.requestScope(scope) { granted ->
                    if (granted) {
                        getApiListener().invokeIpc(method) {
                            it.getPhoneNumber(callback?.let { callbackDelegate(it, event) })
                        }
                    } else {
                        // When the scope is refused, the event is answered through userDeny
                        // instead of any IPC call.
                        userDeny(callback, event)
                    }
                }
            }
            "contact" -> {
                val args = param.optJSONObject("params") ?: JSONObject()
                val activity = context as FinAppHomeActivity
                val appInfo = activity.mFinAppInfo
                // A missing or empty sendMessageTitle falls back to the applet title from
                // mFinAppInfo.
                if (args.optString("sendMessageTitle").isNullOrEmpty()) {
                    args.put("sendMessageTitle", appInfo.appTitle)
                }
                if (args.optString("sendMessagePath").isNullOrEmpty()) {
                    // The default path is the current page path cut at its first dot, so
                    // pages/index/index.html becomes pages/index/index. A path with no dot is kept
                    // whole, and when there is no current page the value is an empty string.
                    var path = activity.currentPage?.pagePath
                    val index = path?.indexOf('.') ?: -1
                    path = path?.substring(0, if (index < 0) path.length else index)
                    args.put("sendMessagePath", path ?: "")
                }
                // args is sent as a JSON string. The Boolean that contact returns decides between
                // onSuccess with an empty object and onFail.
                apiListener.invokeIpc(method) {
                    if (it.contact(args.toString())) {
                        callback?.onSuccess(JSONObject())
                    } else {
                        callback?.onFail()
                    }
                }
            }
            "launchApp" -> {
                val params = param.optJSONObject("params")
                // appParameter is null when params is absent, and an empty string when only the
                // key is missing.
                val appParameter = params?.optString("appParameter")
                apiListener.invokeIpc(method) {
                    if (it.launchApp(appParameter)) {
                        callback?.onSuccess(JSONObject())
                    } else {
                        callback?.onFail()
                    }
                }
            }
            "share" -> {
                val activity = context as FinAppHomeActivity
                // The forward menu action is invoked with the source "button" and null for the
                // other three arguments; this branch does not touch the callback.
                MoreMenuHelper.invokeForwardMenuAction(activity,
                    null, null, null, "button")
            }
            "feedback" -> {
                apiListener.invokeIpc(method) { ipc ->
                    val activity = context as FinAppHomeActivity
                    // The result from the feedback page is passed to ipc.feedback inside that
                    // page's completion block.
                    MoreMenuHelper.goToFeedbackPage(activity) {
                        ipc.feedback(it)
                    }
                }
            }
            "chooseAvatar" -> {
                apiListener.invokeIpc(method) {
                    // The callback, wrapped by callbackDelegate with the event name, is handed to
                    // chooseAvatar.
                    it.chooseAvatar(callback?.let { it1 -> callbackDelegate(it1, event) })
                }
            }
        }
    }

    /**
     * Returns the listener given at construction; the getPhoneNumber branch reaches IPC through
     * this getter.
     */
    fun getApiListener(): ApiListener {
        return apiListener
    }

}
