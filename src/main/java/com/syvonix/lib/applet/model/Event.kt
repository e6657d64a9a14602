package com.syvonix.lib.applet.model

/** One call from the applet's JS: the API name, its JSON params and the id its answer goes to. */
class Event(val name: String?, val params: String?, val callbackId: String? = null)
