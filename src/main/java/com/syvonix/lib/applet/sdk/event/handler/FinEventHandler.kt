package com.syvonix.lib.applet.sdk.event.handler

/** Where a plugin answers an event the SDK handed it: its data, or an error, under the event's callback id. */
interface FinEventHandler {

    fun invoke(event: String, callbackId: String?, data: Any?)
}
