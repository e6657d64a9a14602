package com.syvonix.lib.applet.utils

import okhttp3.Call
import okhttp3.OkHttpClient
import org.json.JSONObject
import okhttp3.Request

/** The applet's HTTP client, shared by its network APIs. */
class OkHttpUtil {

    private val okHttpClient = OkHttpClient()

    fun getOkHttpClient(): OkHttpClient = okHttpClient

    companion object {
        /** A JSON object's entries as strings, such as a call's header or form data; none for null. */
        fun jsonToMap(json: JSONObject?): Map<String, String> =
            json?.keys()?.asSequence()?.associateWith { json.optString(it) }.orEmpty()
    }
    fun newCall(request: Request): Call = okHttpClient.newCall(request)
}
