package com.syvonix.lib.applet.ipc;

// A reply from the other process: a result, an error, or that the request was cancelled.
interface AppletIpc {
    void onSuccess(String result);
    void onError(int code, String error);
    void onCancel();
}
