package com.syvonix.lib.applet.db.entity

/** A recorded event waiting to be reported to the store at [apiUrl]. */
class ReportEvent(val id: String, val apiUrl: String)
