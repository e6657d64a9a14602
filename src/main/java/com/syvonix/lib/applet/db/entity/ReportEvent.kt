package com.syvonix.lib.applet.db.entity

/** A recorded event waiting to be reported to the store at [apiUrl]; [payload] is its data as JSON. */
data class ReportEvent(
    val id: String,
    val apiUrl: String,
    val eventType: String,
    val timestamp: Long,
    val appletId: String,
    val appletVersion: String,
    val appletType: Int,
    val isDebug: Boolean,
    val frameworkVersion: String,
    val organId: String,
    val payload: String
)
