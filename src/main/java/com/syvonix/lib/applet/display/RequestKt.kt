package com.syvonix.lib.applet.display

import com.syvonix.lib.applet.base.display.RequestBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileFilter
import org.json.JSONObject

fun OkHttpClient.Builder.applyDebugMode(isDebugMode: Boolean) = RequestBuilder.applyDebugConfig(this, isDebugMode)

fun OkHttpClient.Builder.applyDefaultConfig() = RequestBuilder.applyCommonConfig(this)

fun Request.Builder.applyStoreConfig(sdkKey: String, fingerprint: String?, cryptType: String) =
    RequestBuilder.attachSignParams(this, sdkKey, fingerprint, cryptType)

/** The files under this folder, at any depth, that the filter accepts. */
fun File.listAllFiles(filter: FileFilter): List<File> =
    walkTopDown().filter { it.isFile && filter.accept(it) }.toList()

fun deleteFiles(files: List<File>?) {
    files?.forEach { it.delete() }
}

/** A file choice asks for between 1 and 100 files; any other count is refused. */
fun isInvalidRequest(param: JSONObject): Boolean = param.optInt("count") !in 1..100
/** Drops the interceptors set on the builder, for a client that must see the wire as it is. */
fun OkHttpClient.Builder.removeInternalInterceptors() = apply {
    interceptors().clear()
    networkInterceptors().clear()
}
