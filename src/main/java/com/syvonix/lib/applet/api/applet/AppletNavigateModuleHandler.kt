/*
 * Handles an applet's navigation requests: going back to the applet that opened it, opening
 * another applet, and closing the current one. Each request is checked locally first, then sent to
 * a remote interface through apiListener.callIpc. Results reach the caller through its ICallback.
 * navigateToMiniProgram builds a start payload from the path, the query and the caller's session,
 * and sends it as JSON with the lazily created Gson.
 */
package com.syvonix.lib.applet.api.applet

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletIpc
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.json.JSONObject

internal class AppletNavigateModuleHandler(private val activity: FinAppHomeActivity, private val apiListener: ApiListener) {

    /**
     * Read once at construction. Every method takes the current appId and finAppInfo from this
     * context.
     */
    private val finAppContext: FinAppContext = apiListener.appContext

    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:%s, param:%s".format("navigateBackMiniProgram", param))

        val fromAppId = finAppContext.finAppInfo.fromAppId
        // Only an applet opened by another one has a fromAppId, so a null or blank value fails
        // before any IPC call.
        if (fromAppId.isNullOrBlank()) {
            FinAppTrace.d(TAG, "navigateBackMiniProgram fromAppId is $fromAppId")
            fail(callback, "not MiniProgram can navigate back")
            return
        }

        // extraData may be any JSON value. It is sent as its toString text, or as "{}" when
        // absent.
        val extraData = param.opt("extraData")

        apiListener.callIpc(IF_NAVIGATE_BACK_APP) {
            try {
                it.navigateBackApp(finAppContext.appId ?: "", extraData?.toString() ?: "{}", fromAppId)
                // Clearing fromAppId makes a second back request fail at the check above; it runs
                // only after the remote call returns without a RemoteException.
                finAppContext.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                // The applet closes after onSuccess has been sent, so the caller gets its reply
                // before the activity goes away.
                activity.closeApplet()
            } catch (e: RemoteException) {
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    fun navigateToAppWithInfo(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:%s, param:%s".format("navigateToMiniProgram", param))
        if (JsonUtils.isEmpty(param)) {
            fail(callback, "param is null")
            return
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            fail(callback, "invalid appId")
            return
        }
        val currentAppId: String = finAppContext.appId ?: ""
        // The current id falls back to "", which never matches the non-empty appId checked above.
        if (appId == currentAppId) {
            fail(callback, "can not navigate to  myself")
            return
        }
        // info is passed through as an opaque string; no path, query or extraData payload is built
        // on this route.
        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            fail(callback, "info is null")
            return
        }

        apiListener.callIpc(IF_NAVIGATE_TO_APP) {
            try {
                it.navigateToApp(appId, info, activity.finAppletContainer.callerId(), activity.finAppletContainer.callerType())
                // Success carries no data and is reported as soon as the remote call returns.
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:%s, param:%s".format("navigateToMiniProgram", param))
        if (JsonUtils.isEmpty(param)) {
            fail(callback, "param is null")
            return
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            fail(callback, "invalid appId")
            return
        }
        val currentAppId: String = finAppContext.appId ?: ""
        if (appId == currentAppId) {
            fail(callback, "can not navigate to  myself")
            return
        }
        // optString turns a JSON null into the text "null", so that value is treated as no path.
        var path = param.optString("path")
        if (path == "null") {
            path = ""
        }
        val query = HashMap<String, String>()
        // For "pages/a?id=3&x=1", path becomes "pages/a" and query becomes "id=3&x=1". Without a
        // "?", the whole string is the path and no query key is added.
        query.put("path", path.substringBefore("?"))
        val tempQuery = path.substringAfter("?", "")
        if (tempQuery.isNotEmpty()) {
            query.put("query", tempQuery)
        }
        // The session tells the target which applet launched it, by the current appId.
        val finAppSession = JsonObject().apply {
            addProperty("appId", currentAppId)
        }
        param.opt("extraData")?.apply {
            // extraData is re-parsed into a JsonElement so it is embedded as JSON rather than as a
            // quoted string. A null result from Gson is stored as JsonNull.
            finAppSession.add("extraData", gson.fromJson(this.toString(), JsonElement::class.java)
                    ?: JsonNull.INSTANCE)
        }

        // envVersion is read but not applied
        val envVersion = param.optString("envVersion")
        envVersion.length

        // query["query"] is null when the path had no "?" part.
        val startParam = FinAppInfo.StartParams(query["path"], query["query"], finAppSession)
        apiListener.callIpc(IF_NAVIGATE_TO_APP) {
            try {
                val apiServer = finAppContext.finAppInfo.finStoreConfig.apiServer
                // With no apiServer configured the plain call is used; otherwise the same
                // arguments go to the variant that also takes apiServer.
                if (TextUtils.isEmpty(apiServer)) {
                    it.navigateToMiniProgram(
                        appId,
                        gson.toJson(startParam),
                        currentAppId,
                        activity.finAppletContainer.callerId(),
                        activity.finAppletContainer.callerType(),
                        object : AppletIpc.Stub() {
                            override fun onSuccess(resultStr: String?) {
                                // The remote callback's result is posted to the UI thread before
                                // it reaches the caller's callback.
                                activity.runOnUiThread {
                                    // The result text must parse as a JSON object. Null, empty or
                                    // invalid text still counts as success, with a null result.
                                    callback.onSuccess(try {
                                        JSONObject(resultStr ?: "")
                                    } catch (e: Exception) {
                                        null
                                    })
                                }
                            }

                            override fun onError(code: Int, msg: String?) {
                                activity.runOnUiThread {
                                    // The error code is dropped; only the message is forwarded, or
                                    // "" when it is null.
                                    fail(callback, msg ?: "")
                                }
                            }

                            // A cancel from the remote side triggers no call on the caller's
                            // callback.
                            override fun onCancel() {
                            }
                        })
                } else {
                    it.navigateToMiniProgramWithServer(
                        apiServer,
                        appId,
                        gson.toJson(startParam),
                        currentAppId,
                        activity.finAppletContainer.callerId(),
                        activity.finAppletContainer.callerType(),
                        object : AppletIpc.Stub() {
                            // Same handling as the first branch: the JSON result is parsed on the
                            // UI thread, and null is sent if parsing fails.
                            override fun onSuccess(resultStr: String?) {
                                activity.runOnUiThread {
                                    callback.onSuccess(try {
                                        JSONObject(resultStr ?: "")
                                    } catch (e: Exception) {
                                        null
                                    })
                                }
                            }

                            override fun onError(code: Int, msg: String?) {
                                activity.runOnUiThread {
                                    fail(callback, msg ?: "")
                                }
                            }

                            override fun onCancel() {
                            }
                        })
                }
            } catch (e: RemoteException) {
                // Covers a RemoteException from either remote call and reports it as a generic
                // failure.
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    /**
     * Closes the applet first and then reports success, with no checks.
     */
    fun closeMiniProgram(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        activity.closeApplet()
        callback.onSuccess(null)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Only a result other than RESULT_OK produces onCancel; RESULT_OK sends no callback call
        // here.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
        }
    }

    /**
     * The Gson instance is built on first use of gson, which happens only in
     * navigateToMiniProgram.
     */
    private val gsonLazy = lazy {
        Gson()
    }
    private val gson: Gson by gsonLazy

    companion object {
        private const val TAG = "AppletNavigateModuleHandler"

        /**
         * Operation names passed to callIpc. navigateToAppWithInfo and navigateToMiniProgram both
         * use the navigateToApp name.
         */
        private const val IF_NAVIGATE_TO_APP = "navigateToApp"
        private const val IF_NAVIGATE_BACK_APP = "navigateBackApp"
    }

}
