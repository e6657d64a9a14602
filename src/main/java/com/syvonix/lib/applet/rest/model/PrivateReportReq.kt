package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.net.ApiSignature
import java.util.UUID

/** The body of a private APM report: the record and its extra fields, signed over timestamp and uuid. */
class PrivateReportReq(val record: PrivateReportRecord, val exp: PrivateReportExp) {
    var timestamp = 0L
    var uuid = ""
    var sign = ""

    fun generateSign(secret: String, cryptType: String) {
        timestamp = System.currentTimeMillis() / 1000
        uuid = UUID.randomUUID().toString()
        sign = ApiSignature.sign(secret, cryptType, "timestamp=$timestamp", "uuid=$uuid", "secret=$secret")
    }

    /** A retry goes out as a new request: a new timestamp, uuid and sign. */
    fun resetData(secret: String, cryptType: String) = generateSign(secret, cryptType)
}

class PrivateReportExp(val deviceId: String)
