package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/** An API class: the event names it answers, the call itself and the activity's life around it. */
public interface IApi {

    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);

    void onCreate();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onPause();

    void onResume();
}
