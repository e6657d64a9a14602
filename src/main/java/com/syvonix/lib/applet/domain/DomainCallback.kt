/*
 * Receives the outcome of checking a URL against the domain rules.
 */
package com.syvonix.lib.applet.domain

interface DomainCallback {

    fun onDomainChecked(url: String, result: DomainCheckResult)
}
