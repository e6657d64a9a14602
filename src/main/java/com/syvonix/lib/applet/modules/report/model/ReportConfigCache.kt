package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.modules.common.gSon

/**
 * The store's report settings as the reporter keeps them: [reportInterval] in ms,
 * [reportMsgSizeThreshold] in bytes, and when they were fetched ([cacheTime]).
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Int,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {
    fun toJson(): String = gSon.toJson(this)

    companion object {
        /** Null for a blank or unreadable text. */
        fun fromJson(json: String): ReportConfigCache? = try {
            gSon.fromJson(json, ReportConfigCache::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
