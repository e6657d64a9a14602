/*
 * Wraps a WebView with JavaScript and DOM storage turned on and one JS interface. Calls that the
 * page's script makes on the bridge name land in JsInterface and go on to the IBridge, while
 * loadJavaScript runs script in the other direction.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.interfaces.IBridge

/**
 * The SDK's web view: its JS reaches the native side through the bridge set with [setJsHandler],
 * under [bridgeName].
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
open class FinWebView @JvmOverloads constructor(
    context: Context,
    private val bridgeName: String = "PageJSBridgeNative"
) : WebView(context) {

    /** The id the JS layers name this view by. */
    val viewId: Int = hashCode()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
    }

    /**
     * The interface is added under bridgeName. WebView exposes it to the page's JS only after the
     * next page load, so this must run before the page that needs it loads.
     */
    fun setJsHandler(bridge: IBridge) {
        addJavascriptInterface(JsInterface(bridge), bridgeName)
    }

    fun loadJavaScript(script: String) {
        loadJavaScript(script, null)
    }

    /**
     * evaluateJavascript takes bare script, so a leading "javascript:" is dropped:
     * "javascript:foo()" runs as "foo()".
     */
    fun loadJavaScript(script: String, callback: ValueCallback<String>?) {
        evaluateJavascript(script.removePrefix("javascript:"), callback)
    }

    /** The bridge's methods as the page's JS calls them. */
    class JsInterface(private val bridge: IBridge) {

        @JavascriptInterface
        fun invoke(event: String?, params: String?, callbackId: String?) = bridge.invoke(event, params, callbackId)

        /**
         * Returns the bridge's answer directly to the calling JS, which waits for it.
         */
        @JavascriptInterface
        fun invokeSync(event: String?, params: String?): String? = bridge.invoke(event, params)

        @JavascriptInterface
        fun publish(event: String?, params: String?, viewIds: String?) = bridge.publish(event, params, viewIds)

        @JavascriptInterface
        fun webInvoke(event: String?, params: String?, callbackId: String?) = bridge.webInvoke(event, params, callbackId)

        @JavascriptInterface
        fun webPublish(event: String?, params: String?, viewIds: String?) = bridge.webPublish(event, params, viewIds)
    }
}
