/*
 * Receives an event name, its success flag and optional parameters.
 */
package com.syvonix.lib.applet.main.callback

interface AppletEventCallback {
    fun onEvent(name: String, success: Boolean, params: Map<String, Any?>? = null)
}
