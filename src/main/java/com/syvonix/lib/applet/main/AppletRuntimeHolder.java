package com.syvonix.lib.applet.main;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.load.ValueHolder;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.preload.PreloadController;

/**
 * What the applet runs with beside its container: the preload controller of its packages, the
 * page web view its first page uses, and the start parameters it was opened with.
 */
public class AppletRuntimeHolder {

    private final FinAppHomeActivity activity;
    private final PreloadController preloadController;
    private PageWebView pageWebView;
    private FinAppInfo.StartParams startParams;

    AppletRuntimeHolder(FinAppHomeActivity activity) {
        this.activity = activity;
        this.preloadController = new PreloadController(activity);
    }

    public FinAppConfig getFinAppConfig() {
        return activity.finAppletContainer.getFinAppConfig();
    }

    public PreloadController getPreloadController() {
        return preloadController;
    }

    public PageWebView getPageWebView() {
        if (pageWebView == null) {
            pageWebView = new PageWebView(activity, activity.getAppContext());
        }
        return pageWebView;
    }

    public FinAppInfo.StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(FinAppInfo.StartParams startParams) {
        this.startParams = startParams;
    }

    /** The in-process JS runtime, where the service runs without a web view (J2V8). */
    public ValueHolder<PreloadController, String> getRuntime() {
        return preloadController.supportsJ2V8()
                ? new ValueHolder<>(preloadController, null)
                : new ValueHolder<>(null, "the service runs in a web view");
    }

    /** The applet comes back to the front: its service hears so. */
    public void resume() {
        activity.notifyServiceSubscribeHandler("onAppEnterForeground", "{}", 0);
    }
}
