package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.PageWebView

/**
 * One page of the applet: its web view, the path it shows, and the error it ended in if any. The
 * page's calls go to the applet's APIs; what it publishes goes to the service layer.
 */
@SuppressLint("ViewConstructor")
class PageCore(private val activity: FinAppHomeActivity, val path: String, val openType: String) :
    FrameLayout(activity), PageBridge.BridgeListener {

    val pageWebView = PageWebView(activity, activity.getAppContext())

    var error: Error? = null

    init {
        pageWebView.prepare()
        pageWebView.bridge.setListener(this)
        addView(pageWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun load(url: String) {
        pageWebView.loadUrl(url)
    }

    /** Sends the page an event from the service layer or the SDK. */
    fun subscribeHandler(event: String?, params: String?) {
        pageWebView.loadJavaScript(
            "javascript:FinChatJSBridge.subscribeHandler('$event',$params,${pageWebView.viewId})"
        )
    }

    override fun onInvoke(webView: PageWebView, event: String, params: String, callbackId: String) {
        activity.finAppletContainer.apisManager.callApi(Event(event, params, callbackId), webView.bridge)
    }

    override fun onPublish(webView: PageWebView, event: String, params: String, viewIds: String) {
        activity.finAppletContainer.onPagePublish(this, event, params)
    }
}
