package com.syvonix.lib.applet.utils

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** The applet's HTTP client, shared by its network APIs. */
class OkHttpUtil {

    private val okHttpClient = OkHttpClient()

    fun getOkHttpClient(): OkHttpClient = okHttpClient

    fun newCall(request: Request): Call = okHttpClient.newCall(request)
}
