package com.syvonix.lib.applet.interfaces;

/** The bridge between a JS layer (the service or a page) and the native side. */
public interface IBridge {

    void invoke(String event, String params, String callbackId);

    String invoke(String event, String params) throws Exception;

    void publish(String event, String params, String viewIds);

    void webInvoke(String event, String params, String callbackId);

    void webPublish(String event, String params, String viewIds);

    void callback(String callbackId, String result);

    void webCallback(String callbackId, String result);
}
