/*
 * Runs an event; returning true keeps it as the handling event until cancelled by key.
 */
package com.syvonix.lib.applet.main.event

interface EventHandler {
    fun handleEvent(event: FinAppletApiEvent):Boolean
}
