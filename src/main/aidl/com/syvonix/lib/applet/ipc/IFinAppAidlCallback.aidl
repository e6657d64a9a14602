package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.AppCreateParams;
import com.syvonix.lib.applet.ipc.AppletIpc;
import com.syvonix.lib.applet.ipc.CapturePictureCallback;

// What the host asks of a running applet. Calls that carry an AppCreateParams are for the applet
// those params name.
interface IFinAppAidlCallback {
    void navigateBackApp(in AppCreateParams finAppProcess, String appId, String result);
    void capturePicture(in AppCreateParams finAppProcess, boolean z, CapturePictureCallback callback);
    void evaluateWebView(in AppCreateParams finAppProcess, String name, String s, AppletIpc callback);
    void webSubscribeCallbackHandler(in AppCreateParams finAppProcess, String s, String s1, int i, AppletIpc callback);
    void serviceSubscribeCallbackHandler(in AppCreateParams finAppProcess, String s, String s1, int i, AppletIpc callback);
    void getCurrentWebViewURL(in AppCreateParams finAppProcess, AppletIpc callback);
    String getAppId();
    void getPerformanceList(AppletIpc callback);
    void tracePerformance(String event, String params);
    int getProcessId();
    void closeApplet(in AppCreateParams finAppProcess);
    void killDuplicateApplet(in AppCreateParams finAppProcess);
    boolean ifLoadingStatusMoveTaskToFront(String appId);
    void moveTaskToFront();
    void syncApp();
    String getFinAppInfoJson();
}
