/*
 * Receives calls that a page's web view script makes and forwards the two-argument invoke and
 * publish to a single optional BridgeListener, together with the web view they came from. Each
 * handled call is traced and logged under the app id taken from the web view's context. publish
 * also records two page lifecycle events on the web view before forwarding, and callback sends
 * results back into the same web view as script.
 */
package com.syvonix.lib.applet.page;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.xlog.XLog;

public class PageBridge implements IBridge {

    private static final String TAG = PageBridge.class.getSimpleName();
    private FinAppContext appContext;
    private com.syvonix.lib.applet.page.view.webview.PageWebView webView;
    private BridgeListener listener;

    public PageBridge(com.syvonix.lib.applet.page.view.webview.PageWebView webView) {

        this.webView = webView;
        // The context is read once at construction; its app id tags every bridge log entry.
        this.appContext = webView.appContext;

    }

    @Override
    public void invoke(String event, String params, String callbackId) {
        FinAppTrace.d(TAG, "invoke event=" + event + " params=" + params + " callbackId=" + callbackId);
        XLog.logBridgeCall(appContext.getAppId(),"invoke",event, params);
        // With no listener set, the call is still logged but goes nowhere.
        if (listener != null) {
            listener.onInvoke(webView, event, params, callbackId);
        }
    }

    @Override
    public void webInvoke(String event, String params, String callbackId) {

    }

    @Override
    public String invoke(String event, String params) {
        FinAppTrace.d(TAG, "invoke event=" + event + " params=" + params);
        XLog.logBridgeCall(appContext.getAppId(),"invoke",event, params);
        return null;
    }

    @Override
    public void publish(String event, String params, String viewIds) {
        FinAppTrace.d(TAG, "publish event=" + event + " params=" + params + " viewIds=" + viewIds);
        XLog.logBridgeCall(appContext.getAppId(),"publish",event, params);

        // The web view flags are set before the listener is notified, so the listener already sees
        // the updated ready state.
        if ("custom_event_DOMContentLoaded".equals(event)) {
            webView.setDomContentLoaded(true);
        } else if ("custom_event_viewReady".equals(event)) {
            webView.setViewReady(true);
        }

        if (listener != null) {
            listener.onPublish(webView, event, params, viewIds);
        }
    }

    @Override
    public void webPublish(String event, String params, String viewIds) {

    }

    @Override
    public void callback(String callbackId, String data) {
        XLog.logBridgeCall(appContext.getAppId(),"callback",null, data);
        // callbackId and data are inserted verbatim through %s, so data must already be a valid
        // script expression such as JSON; callbackId 3 with data {"a":1} produces
        // invokeCallbackHandler(3,{"a":1}).
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, data), null);
    }

    @Override
    public void webCallback(String callbackId, String data) {

    }

    public interface BridgeListener {
        void onInvoke(com.syvonix.lib.applet.page.view.webview.PageWebView webView, String event, String params, String callbackId);

        void onPublish(com.syvonix.lib.applet.page.view.webview.PageWebView webView, String event, String params, String viewIds);
    }

    /** The id of the web view this bridge serves. */
    public int getWebViewId() {
        return webView.getViewId();
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and null stops forwarding.
     */
    public void setListener(BridgeListener listener) {
        this.listener = listener;
    }
}
