package com.syvonix.lib.applet.appservice.view

import android.content.Context
import com.syvonix.lib.applet.page.view.webview.FinWebView

/** The hidden web view the service layer runs in; its JS reaches the SDK as ServiceJSBridgeNative. */
class ServiceWebView(context: Context) : FinWebView(context, "ServiceJSBridgeNative")
