package com.syvonix.lib.applet.sdk.event.helper

import android.app.Activity
import android.content.Intent

/** Hands the intent an applet activity started with to those who asked for it. */
object IntentDispatcher {

    private val listeners = mutableListOf<(Intent) -> Unit>()

    fun addListener(listener: (Intent) -> Unit) {
        listeners.add(listener)
    }

    fun dispatchIntent(activity: Activity) {
        listeners.forEach { it(activity.intent) }
    }
}
