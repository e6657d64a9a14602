package com.syvonix.lib.applet.db.entity

/**
 * A domain's certificate (hex of its DER bytes) for an organisation, stored by domain.
 */
class DomainCrt(val organId: String, val domain: String, val crt: String, val expired: Boolean)
