/*
 * Immutable data holders, one per kind of applet or page event the reporter records, each carrying
 * only that event's own fields.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletStartEventPayload(val startDesc: String, val startTime: Long, val startType: String, val path: String)

data class AppletStartFailEventPayload(val failDesc: String)

data class AppletCloseEventPayload(val duration: Long, val startTime: Long, val path: String)

data class PageShowEventPayload(val pageId: String, val pagePath: String)

data class PageHideEventPayload(val pageId: String, val pagePath: String)

data class AccessExceptionEventPayload(val url: String, val desc: String)

data class SandboxCrashEventPayload(val desc: String)

/**
 * The payload is held as a single string, so any structured data must already be serialized before
 * it is stored here.
 */
data class CustomEventPayload(val eventName: String, val payload: String)
