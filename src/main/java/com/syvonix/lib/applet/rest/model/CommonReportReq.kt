package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import java.util.UUID

/** The body of a common APM report: the record, with the timestamp and uuid its sign covers. */
class CommonReportReq(val record: CommonReportRecord) {
    val timestamp = System.currentTimeMillis() / 1000
    val uuid = UUID.randomUUID().toString()
    var sign = ""
}
