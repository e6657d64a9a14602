package com.syvonix.lib.applet.rest.model

/** The domains an applet may reach, per kind, and its organisation's black and white lists. */
class AppRuntimeDomain(
    val business: Business? = null,
    val service: Service? = null,
    val blacklist: DomainList? = null,
    val whitelist: DomainList? = null
) {
    class Business(val domains: List<String>? = null)

    class Service(
        val download: List<String>? = null,
        val request: List<String>? = null,
        val socket: List<String>? = null,
        val upload: List<String>? = null
    )

    class DomainList(val domains: List<String>? = null)
}
