package com.syvonix.lib.applet.domain

/** What DomainChecker says of a URL. */
enum class DomainCheckResult {
    LEGAL,
    ILLEGAL_NOT_IN_DOMAIN_LIST,
    ILLEGAL_IN_BLACKLIST;

    fun isLegal() = this == LEGAL
}
