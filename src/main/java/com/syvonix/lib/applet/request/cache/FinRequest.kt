/*
 * Pairs a deduplication key with an OkHttp request and an optional callback for the request
 * manager.
 */
package com.syvonix.lib.applet.request.cache

import okhttp3.Request
import com.syvonix.lib.applet.interfaces.FinCallback

class FinRequest<T>(
    val key: String,
    val request: Request,
    val callback: FinCallback<T>? = null
) {
    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }
}
