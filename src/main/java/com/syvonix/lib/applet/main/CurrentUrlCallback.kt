/*
 * Relays the received URL to the AppletIpc held by the runnable's action, printing any exception
 * the reply throws.
 */
package com.syvonix.lib.applet.main

import android.webkit.ValueCallback

class CurrentUrlCallback(private val runnable: CurrentUrlRunnable) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        try {
            runnable.action.callback.onSuccess(value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
