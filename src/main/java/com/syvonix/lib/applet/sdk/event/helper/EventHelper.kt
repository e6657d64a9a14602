package com.syvonix.lib.applet.sdk.event.helper

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.license.digest.LicenseDigest
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

/**
 * Hands the events of the page's native views (map, WebRTC) to the plugin the host added for
 * them, found by its class name. An event whose signature does not match what it carries is
 * not handed on.
 */
object EventHelper {

    /** A plugin's side: the events it serves, each answered through the handler. */
    interface EventPlugin {

        fun events(): List<String>

        /** [data] is the event's JSON params, or the list a list event carries. */
        fun onEvent(event: String, data: Any, callbackId: String?, handler: FinEventHandler?)
    }

    private val pluginClasses = listOf(
        "com.syvonix.mop.plugins.maps.MapEventPlugin",
        "com.syvonix.mop.plugins.webrtc.WebRTCEventPlugin"
    )

    /** The plugins present, each made once with the application's context. */
    private val plugins by lazy {
        pluginClasses.mapNotNull {
            try {
                Class.forName(it).getConstructor(Context::class.java).newInstance(FinAppClient.application) as EventPlugin
            } catch (e: ClassNotFoundException) {
                null
            }
        }
    }

    private fun deliver(event: String, data: Any, callbackId: String?, handler: FinEventHandler?, sign: String, expected: String) {
        if (sign != expected) {
            FinAppTrace.e(TAG, "$event: the signature does not match")
            return
        }
        val plugin = plugins.firstOrNull { event in it.events() }
            ?: return FinAppTrace.e(TAG, "$event: no plugin serves it")
        plugin.onEvent(event, data, callbackId, handler)
    }

    fun handleEvent(event: String, params: String, callbackId: String?, handler: FinEventHandler, sign: String) =
        deliver(event, params, callbackId, handler, sign, LicenseDigest.signEventWithExtra(event, params, callbackId))

    fun invokeListEvent(event: String, list: List<String>, callbackId: String?, sign: String) =
        deliver(event, list, callbackId, null, sign, LicenseDigest.signEventWithHash(event, list))

    private const val TAG = "EventHelper"
}
