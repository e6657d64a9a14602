package com.syvonix.lib.applet.ipc

/** A call to the host's server, kept until the binding connects. */
data class AidlServerApi(val apiName: String, val api: IFinAppAidlServer.() -> Any?)
