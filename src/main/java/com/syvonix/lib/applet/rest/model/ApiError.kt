package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.google.gson.Gson

/**
 * The store's error body, {"errcode": "...", "error": "..."}, and the errors the SDK builds itself.
 */
class ApiError(val errcode: String = "", val error: String = "") {

    var httpStatusCode: Int = 0

    /** The store's error code as a number, where it is one. */
    val errorCode: Int?
        get() = errcode.toIntOrNull()

    fun getErrorTitle(context: Context): String = errcode

    fun getErrorMsg(context: Context): String = error.ifBlank { errcode }

    companion object {
        @JvmStatic
        fun withError(error: String) = ApiError("", error)
    }
}

/**
 * Parses an error body; null when it is blank or not an error object.
 */
fun getResponseError(body: String?): ApiError? =
    try {
        if (body.isNullOrBlank()) null else Gson().fromJson(body, ApiError::class.java)
    } catch (e: Exception) {
        null
    }

@JvmName("responseErrorOf")
fun String?.getResponseError(): ApiError? = getResponseError(this)
