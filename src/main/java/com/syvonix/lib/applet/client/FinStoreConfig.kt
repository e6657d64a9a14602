package com.syvonix.lib.applet.client

/** One applet store: where it is, and the key and secret this host signs its requests with. */
data class FinStoreConfig(
    var sdkKey: String = "",
    var sdkSecret: String = "",
    var apiServer: String = "",
    var apmServer: String? = null,
    var storeName: String? = null,
    var cryptType: String = "MD5",
    var fingerprint: String? = null,
    var encryptServerData: Boolean = false
)
