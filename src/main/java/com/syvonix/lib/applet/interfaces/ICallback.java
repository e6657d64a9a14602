package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/** How an API answers the applet's call: success, failure or cancel, each with its result. */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail();

    void onFail(JSONObject result);

    void onCancel();

    void onCancel(JSONObject result);

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
