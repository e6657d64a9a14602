package com.syvonix.lib.applet.ipc;

// A reply from the other process: a result or an error.
interface AppletIpc {
    void onSuccess(String result);
    void onError(int code, String error);
}
