package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.AppCreateParams;
import com.syvonix.lib.applet.ipc.IFinAppAidlCallback;

// The host's server, which applet activities bind.
interface IFinAppAidlServer {
    void registerCallback(IFinAppAidlCallback callback);
    void unregisterCallback(IFinAppAidlCallback callback);
    Map getActivityTransitionAnim();
    void onAppCreate(in AppCreateParams params);
    String getSessionId();
    void updateAppletId(String codeId, String appId);
    void onAppletKilled(String appId);
    void finishApplet(String appId);
    void finishRunningApplet(String appId);
    void dispatchEvent(String appId, String event);
}
