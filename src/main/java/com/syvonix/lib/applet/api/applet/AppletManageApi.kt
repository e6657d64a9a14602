/*
 * Exposes two bridge events that post signed JSON requests to the store's manage endpoints and
 * return the parsed reply to the caller's ICallback. invoke routes each event to a method that
 * reads identity and store settings from the shared FinAppContext. That method puts the user and
 * server into the request body as extension pairs, signs it and enqueues it on the context's
 * OkHttp client. Each Call stays in tasks from enqueue until its callback runs, so onDestroy can
 * cancel whatever is still pending. Replies are handed back through HANDLER, wrapped in an object
 * whose data key holds the server's JSON.
 */
package com.syvonix.lib.applet.api.applet

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.display.applyStoreConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Vector
import org.json.JSONObject

class AppletManageApi(context: Context, private val appContext: FinAppContext) : BaseApi(context) {
    /**
     * Vector is synchronized, which matters because calls are added on the invoking thread and
     * removed again from OkHttp's callback threads.
     */
    private val tasks = Vector<Call>()

    override fun apis(): Array<String> {
        return arrayOf(
                "manageAppletGetList", "manageAppletGetVersions"
        )
    }

    /**
     * Event names without a branch fall through the when without the callback ever being called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "manageAppletGetList" -> {
                getAppletList(param, callback)
            }
            "manageAppletGetVersions" -> {
                getAppletVersions(param, callback)
            }
        }
    }

    override fun onDestroy() {
        // Iterates over a copy because cancelled calls can reach onFailure and remove themselves
        // from tasks while this loop runs.
        ArrayList(tasks).forEach {
            it.cancel()
        }
        // Clearing afterwards drops any entry whose callback has not yet removed it.
        tasks.clear()
    }

    /**
     * param is only written to the trace; the app id comes from the running applet's FinAppInfo,
     * so the list always concerns the current app.
     */
    private fun getAppletList(param: JSONObject?, callback: ICallback) {
        FinAppTrace.d(AppletManageApi::class.java.simpleName,
                String.format("invoke event:%s, param:%s", "manageAppletGetList", param ?: ""))
        val finAppInfo = appContext.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = appContext.finAppConfig
        val appId = finAppInfo.appId
        // Without an app id or a user id no request is built and the caller gets onFail
        // immediately.
        if (appId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        // The server address and user id travel as extension pairs inside the signed body, while
        // apiServer also forms the URL below.
        val params: MutableList<AppletInfoReqExt> = ArrayList()
        params.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        params.add(AppletInfoReqExt("userId", userId))
        val appletInfoReq =
                GetUserManageAppletListReq(appId!!, params)
        // Signing happens before toJson, so whatever generateSign stores on the request object is
        // part of the serialized body.
        appletInfoReq.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/app-list"
        val request = Request
                .Builder()
                .url(url)
                .applyStoreConfig(
                        finStoreConfig.sdkKey,
                        finStoreConfig.fingerprint,
                        finStoreConfig.cryptType
                )
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(appletInfoReq)))
                .build()
        val call = appContext.okHttpUtil.newCall(request)
        // Registered before enqueue so onDestroy can cancel it while no response has arrived; both
        // callback paths remove it again.
        tasks.add(call)
        call.enqueue(object : Callback {
            // Network errors and cancellation by onDestroy both end here, and the caller only sees
            // onFail with no detail.
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                tasks.remove(call)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                try {
                    // A missing body becomes an empty string, and like any body that is not a JSON
                    // object it makes the constructor throw; the catch leaves result without a
                    // data entry.
                    result.put("data", JSONObject(response.body()?.string() ?: ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                HANDLER.post {
                    // The emptiness check on result separates an unparsable reply from a usable
                    // one; any parsed object is forwarded as data without inspecting its contents
                    // here.
                    if (JsonUtils.isEmpty(result)) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(result)
                    }
                }
                tasks.remove(call)
            }
        })
    }

    /**
     * Same flow as getAppletList against the ver-list endpoint, except that appId is read from the
     * caller's param rather than from the running app, and only userId must be present.
     */
    private fun getAppletVersions(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(AppletManageApi::class.java.simpleName,
                String.format("invoke event:%s, param:%s", "manageAppletGetVersions", param))
        val finAppInfo = appContext.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = appContext.finAppConfig
        val appId = param.optString("appId")
        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val params: MutableList<AppletInfoReqExt> = ArrayList()
        params.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        params.add(AppletInfoReqExt("userId", userId))
        val appletInfoReq =
                GetAppletVersionListReq(appId, params)
        appletInfoReq.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/ver-list"
        val request = Request
                .Builder()
                .url(url)
                .applyStoreConfig(
                        finStoreConfig.sdkKey,
                        finStoreConfig.fingerprint,
                        finStoreConfig.cryptType
                )
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(appletInfoReq)))
                .build()
        val call = appContext.okHttpUtil.newCall(request)
        tasks.add(call)
        // Completion handling mirrors getAppletList: onFail on network error or unparsable body,
        // otherwise the body under data.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                tasks.remove(call)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                try {
                    result.put("data", JSONObject(response.body()?.string() ?: ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                HANDLER.post {
                    if (JsonUtils.isEmpty(result)) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(result)
                    }
                }
                tasks.remove(call)
            }
        })
    }

}
