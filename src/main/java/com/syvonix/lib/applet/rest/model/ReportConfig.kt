package com.syvonix.lib.applet.rest.model

/**
 * The store's data-report settings: interval in seconds, message size threshold in KB.
 */
class ReportConfig(
    val reportable: Boolean? = null,
    val reportCountThreshold: Int? = null,
    val reportInterval: Int? = null,
    val reportMsgSizeThreshold: Int? = null,
    val reportMsgTypes: List<String?>? = null
)
