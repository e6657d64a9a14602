package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient

/** The applet's HTTP client, shared by its network APIs. */
class OkHttpUtil {

    private val okHttpClient = OkHttpClient()

    fun getOkHttpClient(): OkHttpClient = okHttpClient
}
