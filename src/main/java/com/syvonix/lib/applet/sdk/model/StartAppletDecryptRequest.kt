package com.syvonix.lib.applet.sdk.model

/** A start request whose applet the store names from its encrypted info (info). */
class StartAppletDecryptRequest(val codeId: String, val info: String)
