package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.AppCreateParams;
import com.syvonix.lib.applet.ipc.AppletIpc;
import com.syvonix.lib.applet.ipc.IFinAppAidlCallback;
import android.os.Bundle;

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
    // An applet's APM events, recorded and stored in the host's process.
    void reportAppletStart(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long startTime, String desc, long duration, String startType, String path);
    void reportPageShow(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp);
    void reportPageHide(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp);
    void reportAppletStartFail(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp);
    void reportAppletError(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp);
    void reportAppletClose(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, long startTime, long duration, String path);
    void reportAccessException(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String url, String desc, long timestamp);
    void reportCustomEvent(String appletId, String appletVersion, int sequence, boolean grayVersion, String frameworkVersion, String organId, String apiUrl, String eventType, String eventName, long timestamp, String payload);
    // An applet opens another (from the store at apiServer) and may go back to it with its data.
    void navigateToMiniProgram(String appId, String startParams, String fromAppId, String callerId, String callerType, AppletIpc callback);
    void navigateToMiniProgramWithServer(String apiServer, String appId, String startParams, String fromAppId, String callerId, String callerType, AppletIpc callback);
    void navigateToApp(String appId, String info, String callerId, String callerType);
    void navigateBackApp(String appId, String extraData, String fromAppId);
    // The button open types the host answers: the phone number, contact, launchApp, feedback, avatar.
    void getPhoneNumber(AppletIpc callback);
    boolean contact(String params);
    boolean launchApp(String appParameter);
    boolean feedback(in Bundle bundle);
    void chooseAvatar(AppletIpc callback);
    // The JS-SDK config of an applet's web-view, from the host's applet handler.
    void call(String params, AppletIpc callback);
}
