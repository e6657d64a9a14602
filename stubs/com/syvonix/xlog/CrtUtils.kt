// Stand-in for the maker's logging library (com.syvonix.xlog): the store requests and responses,
// written through XLog.
package com.syvonix.xlog

import android.content.Context
import android.util.Log
import retrofit2.Call
import retrofit2.Response

object CrtUtils {

    private const val TAG = "StoreApi"

    @JvmStatic
    fun logRequest(call: Call<*>, context: Context) {
        val request = call.request()
        XLog.getInstance().log(Log.DEBUG, TAG, "request ${request.method()} ${request.url()}")
    }

    @JvmStatic
    fun logResponse(response: Response<*>, context: Context, url: String) {
        XLog.getInstance().log(
            if (response.isSuccessful) Log.DEBUG else Log.ERROR, TAG,
            "response ${response.code()} ${response.message()} $url"
        )
    }
}
