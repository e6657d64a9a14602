package com.syvonix.lib.applet.rest.model

/** The body of a private APM report: the record and its extra fields. */
class PrivateReportReq(val record: Any, val exp: Any)
