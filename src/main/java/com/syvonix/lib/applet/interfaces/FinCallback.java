package com.syvonix.lib.applet.interfaces;

/**
 * The SDK's asynchronous result: a success, an error with its code, or progress on the way.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int status, String info);
}
