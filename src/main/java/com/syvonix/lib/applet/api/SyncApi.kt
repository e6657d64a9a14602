package com.syvonix.lib.applet.api

import android.content.Context
import org.json.JSONObject

/** An API class that also answers synchronous ("...Sync") calls with a JSON string. */
abstract class SyncApi(context: Context) : BaseApi(context) {

    open fun invoke(event: String, param: JSONObject): String? = null

    fun getSuccessRes(api: String): JSONObject = apiOk(api)

    fun getFailureRes(api: String, msg: String): String = apiFailString(api, msg)
}
