/*
 * Models the APM events an applet reports and turns them into the stored ReportEvent row and back.
 * Each subclass only fixes eventType to its own tag and sets the payload type; CustomEvent takes
 * its type from the caller. toReportEvent gives every call a fresh random UUID, so converting one
 * event twice yields two rows with different ids, and it stores the payload as Gson JSON. toEvent
 * returns a plain Event<Any> whose data is the parsed JsonElement, not the typed payload class; a
 * payload string that is not valid JSON makes the parser throw.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonParser
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/** One APM event of an applet, as it is reported to the store at [apiUrl]. */
open class Event<Payload>(
    val eventType: String,
    val timestamp: Long,
    val appletId: String,
    val appletVersion: String,
    val appletType: Int,
    val isDebug: Boolean,
    val frameworkVersion: String,
    val organId: String,
    @Transient val apiUrl: String,
    val data: Payload
) {
    /**
     * Renders the type, applet id, time and payload JSON, leaving out the versions, organId and
     * apiUrl; for example, a page_show of applet a1 at 5000 reads "page_show a1 5000 {...}".
     */
    override fun toString() = "$eventType $appletId $timestamp ${gSon.toJson(data)}"
}

/**
 * Each subclass passes its fixed tag up as eventType, so that tag is what toReportEvent stores and
 * what toEvent hands back; the subclass itself is not restored.
 */
class AppletStartEvent(
    timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: AppletStartEventPayload
) : Event<AppletStartEventPayload>(
    "applet_start", timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

/**
 * Differs from AppletStartEvent only in its tag applet_start_fail and its payload type.
 */
class AppletStartFailEvent(
    timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: AppletStartFailEventPayload
) : Event<AppletStartFailEventPayload>(
    "applet_start_fail", timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

class AppletCloseEvent(
    timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: AppletCloseEventPayload
) : Event<AppletCloseEventPayload>(
    "applet_close", timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

class PageShowEvent(
    timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: PageShowEventPayload
) : Event<PageShowEventPayload>(
    "page_show", timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

class PageHideEvent(
    timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: PageHideEventPayload
) : Event<PageHideEventPayload>(
    "page_hide", timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

/**
 * Like the page and lifecycle events, this one passes all its fields to Event unchanged; only the
 * tag access_exception and the payload type are its own.
 */
class AccessExceptionEvent(
    timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: AccessExceptionEventPayload
) : Event<AccessExceptionEventPayload>(
    "access_exception", timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

/** A crash of the applet's sandbox (its process), with the stack trace as [SandboxCrashEventPayload.desc]. */
class SandboxCrashEvent(
    timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: SandboxCrashEventPayload
) : Event<SandboxCrashEventPayload>(
    "sandbox_crash", timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

/** An event the applet reports itself (reportApmMonitor), under the type it names. */
class CustomEvent(
    eventType: String, timestamp: Long, appletId: String, appletVersion: String, appletType: Int, isDebug: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, data: CustomEventPayload
) : Event<CustomEventPayload>(
    eventType, timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl, data
)

/** The stored form: a new id, and the payload as JSON. */
fun Event<*>.toReportEvent() = ReportEvent(
    UUID.randomUUID().toString(), apiUrl, eventType, timestamp, appletId, appletVersion, appletType, isDebug,
    frameworkVersion, organId, gSon.toJson(data)
)

/** The event a stored one was made from; its payload is kept as the JSON it was stored as. */
fun ReportEvent.toEvent(): Event<Any> = Event(
    eventType, timestamp, appletId, appletVersion, appletType, isDebug, frameworkVersion, organId, apiUrl,
    JsonParser.parseString(payload)
)
