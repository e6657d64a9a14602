package com.syvonix.lib.applet.sdk.map

/** Holds the host's own map handler; without one, the page's maps go to the map plugin. */
object CustomMapEventHelper {

    private var eventHandler: CustomMapEventHandler? = null

    fun getEventHandler() = eventHandler

    fun setEventHandler(handler: CustomMapEventHandler?) {
        eventHandler = handler
    }
}
