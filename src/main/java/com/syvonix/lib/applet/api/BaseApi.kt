package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** The base of the API classes: [apis] names the events it answers, [invoke] answers one. */
abstract class BaseApi(val context: Context) : IApi {

    override fun apis(): Array<String>? = null

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
    }

    override fun onCreate() {
    }

    override fun onDestroy() {
    }

    override fun onNewIntent(intent: Intent?) {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    companion object {
        /** The main thread's handler, for answers that must reach the applet on it. */
        val HANDLER = Handler(Looper.getMainLooper())
    }
}
