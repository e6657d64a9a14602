/*
 * Marker interface with no members, implemented by AppletEventReporter.
 */
package com.syvonix.lib.applet.main.callback

internal interface AppletEventSink
