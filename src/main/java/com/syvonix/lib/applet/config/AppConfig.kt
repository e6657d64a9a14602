package com.syvonix.lib.applet.config

/** The running applet's own configuration, from its app config file. */
class AppConfig {

    /** The domains the applet declares; requests to them are verified strictly. */
    var domains: List<String>? = null
}
