package com.syvonix.lib.applet.rest.model

/**
 * A certificate the SDK holds for a domain, sent so the store replies only with what changed.
 */
class ValidateDomainCrtValue(val crt: String, val expired: Boolean)

/**
 * The store's certificate list for an organisation: a blank crt removes that domain.
 */
class DomainCrtListResp(val domains: List<Item>? = null) {
    class Item(val domain: String? = null, val crt: String? = null, val expired: Boolean? = null)
}
