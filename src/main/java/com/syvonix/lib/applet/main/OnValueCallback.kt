package com.syvonix.lib.applet.main

import android.webkit.ValueCallback

/** A value handed back once it is known. */
fun interface OnValueCallback<T> {

    fun onValue(value: T?)
}

/** Hands a web page's subscribe reply to the caller's callback. */
class WebSubscribeValueCallback(private val callback: ValueCallback<String>?) : OnValueCallback<String> {
    override fun onValue(value: String?) {
        callback?.onReceiveValue(value)
    }
}

/** Hands the service layer's subscribe reply to the caller's callback. */
class ServiceSubscribeValueCallback(private val callback: ValueCallback<String>?) : OnValueCallback<String> {
    override fun onValue(value: String?) {
        callback?.onReceiveValue(value)
    }
}

/** Hands the current page's URL to the caller's callback. */
class WebViewUrlCallback(private val callback: ValueCallback<String>?) : OnValueCallback<String> {
    override fun onValue(value: String?) {
        callback?.onReceiveValue(value)
    }
}

/** Reads the current page's URL on the UI thread for [GetCurrentUrlAction]. */
class CurrentUrlRunnable(val action: GetCurrentUrlAction) : Runnable {
    override fun run() {
        action.outer.activity.getCurrentWebViewURL(CurrentUrlCallback(this))
    }
}

/** Evaluates the script on the UI thread for [WebViewEvaluateAction]. */
class WebViewEvaluateRunnable(val action: WebViewEvaluateAction) : Runnable {
    override fun run() {
        action.outer.activity.evaluateWebView(action.name, action.s, WebViewEvaluateCallback(this))
    }
}
