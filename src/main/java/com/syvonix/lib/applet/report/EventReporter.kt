/*
 * Declares the reporting contract. It has one method per applet event kind, each taking the same
 * applet and server identifiers plus fields specific to that event, and two methods to read back
 * or write stored events per API server. Listeners are attached through addCallback using the
 * Listener marker type.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

interface EventReporter {

    /**
     * The result is nullable; EventRecorder returns null when the store's loadAll does, and
     * otherwise at most count events.
     */
    fun fetchEvents(apiServer: String, count: Int): List<ReportEvent>?

    fun <T : Listener> addCallback(callback: T)

    fun reportAppletClose(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        startTime: Long,
        duration: Long,
        path: String
    )

    /**
     * startTime and timestamp are separate values; EventRecorder stores desc as the start
     * description.
     */
    fun reportAppletStart(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        startTime: Long,
        desc: String,
        timestamp: Long,
        startType: String,
        path: String
    )

    fun reportAppletStartFail(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    )

    fun reportAccessException(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    )

    fun reportCustomEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String
    )

    /**
     * Writes a batch to the store for apiServer, the same key that fetchEvents reads.
     */
    fun saveEvents(apiServer: String, events: List<ReportEvent>)

    /**
     * EventRecorder records these as sandbox crash events.
     */
    fun reportAppletError(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    )

    fun reportPageShow(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    )

    fun reportPageHide(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    )

    /**
     * Has no members, so each implementation decides which subtypes it keeps; EventRecorder keeps
     * only its own EventListener.
     */
    interface Listener
}
