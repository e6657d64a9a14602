/*
 * Lazily builds the whitelist of event names the queue manager accepts: six routing actions plus
 * an empty extra list.
 */
package com.syvonix.lib.applet.main.event

private val finAppletApiRouteEvents by lazy {
    arrayOf("appLaunch", "reLaunch", "navigateTo", "navigateBack", "redirectTo", "switchTab")
}

private val otherEvents by lazy {
    arrayOf<String>()
}

val finAppletApiEventTypes by lazy {
    finAppletApiRouteEvents + otherEvents
}
