package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.page.PageBridge

/**
 * A page's web view: it loads one page of the applet and talks to the SDK through a
 * [PageBridge] as PageJSBridgeNative.
 */
@SuppressLint("ViewConstructor")
class PageWebView(context: Context, @JvmField val appContext: FinAppContext) :
    FinWebView(context, "PageJSBridgeNative") {

    val bridge = PageBridge(this)

    var isDomContentLoaded = false
        private set

    var isViewReady = false
        private set

    private var prepared = false

    /** Registers the page bridge once, before the first page loads. */
    fun prepare() {
        if (!prepared) {
            prepared = true
            setJsHandler(bridge)
        }
    }

    fun setDomContentLoaded(loaded: Boolean) {
        isDomContentLoaded = loaded
    }

    fun setViewReady(ready: Boolean) {
        isViewReady = ready
    }
}
