package com.syvonix.lib.applet.net.request

/** A host's handler of an applet's downloads, registered by applet id. */
class RequestHandler {

    /** The applet whose downloads this handler takes over, once it starts. */
    var downloaderAppId: String? = null
        private set

    fun setCustomDownloader(appId: String) {
        downloaderAppId = appId
    }
}
