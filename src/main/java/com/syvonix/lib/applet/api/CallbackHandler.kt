package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletIpc
import org.json.JSONObject

/*
 * The answers API classes give: each carries an errMsg of the form "<event>:ok",
 * "<event>:fail <why>" or "<event>:cancel".
 */

fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

fun apiOkString(event: String): String = apiOk(event).toString()

fun apiFail(event: String, msg: String? = null): JSONObject =
    JSONObject().put("errMsg", if (msg.isNullOrEmpty()) "$event:fail" else "$event:fail $msg")

fun apiFailString(event: String, msg: String? = null): String = apiFail(event, msg).toString()

fun apiCancelString(event: String): String = JSONObject().put("errMsg", "$event:cancel").toString()

/** Fails with the message as it is. */
fun fail(callback: ICallback?, msg: String?) {
    callback?.onFail(JSONObject().put("errMsg", msg))
}

/** The system refused the permissions the call needs. */
fun unauthorized(callback: ICallback?, event: String?, permissions: Array<String>) {
    callback?.onFail(apiFail(event.orEmpty(), "system permission denied: ${permissions.joinToString()}"))
}

/** The user turned the permission off for good; the system won't ask again. */
fun disableAuthorized(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event.orEmpty(), "system permission disabled"))
}

/** The user refused the applet the scope it asked for. */
fun authDeny(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event.orEmpty(), "auth deny"))
}

fun userDeny(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event.orEmpty(), "user deny"))
}

fun invalidScope(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event.orEmpty(), "invalid scope"))
}

/** The host turned the API off. */
fun disabled(callback: ICallback?, event: String?) {
    callback?.onFail(apiFail(event.orEmpty(), "disabled"))
}

/** The URL is not one the applet may reach: outside its domain list, or in the blacklist. */
fun illegalDomain(callback: ICallback?, event: String, result: DomainCheckResult? = null) {
    val why = if (result == DomainCheckResult.ILLEGAL_IN_BLACKLIST) "url in blacklist" else "url not in domain list"
    callback?.onFail(apiFail(event, why))
}

/** The host name of the URL could not be resolved; [prefix] names the call, e.g. "request:fail". */
fun unknownHost(callback: ICallback?, prefix: String) {
    callback?.onFail(JSONObject().put("errMsg", "$prefix unknown host"))
}

/** The call asked for the cellular network, which is not there. */
fun forceCellularNetworkError(callback: ICallback?) {
    callback?.onFail(JSONObject().put("errMsg", "request:fail cellular network unavailable"))
}

/** The applet's callback as the host's process answers it over IPC. */
fun callbackDelegate(callback: ICallback, event: String): AppletIpc = object : AppletIpc.Stub() {
    override fun onSuccess(result: String?) = callback.onSuccess(result?.let { JSONObject(it) } ?: JSONObject())

    override fun onError(code: Int, error: String?) = callback.onFail(apiFail(event, error).put("errCode", code))

    override fun onCancel() = callback.onCancel()
}
