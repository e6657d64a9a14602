package com.syvonix.lib.applet.api.device

import android.util.Base64
import org.json.JSONObject

/**
 * A scanned code as the page gets it: its text, its type (the decoder's format name), its charset
 * and its bytes in Base64 (the text's own where the decoder gives none).
 */
object ScanResultParser {

    fun parse(text: String, format: String, rawBytes: ByteArray?): JSONObject = JSONObject()
        .put("result", text)
        .put("scanType", format)
        .put("charSet", "utf-8")
        .put("rawData", Base64.encodeToString(rawBytes ?: text.toByteArray(), Base64.NO_WRAP))
}
