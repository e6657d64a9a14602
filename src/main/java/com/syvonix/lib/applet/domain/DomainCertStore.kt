/*
 * Holds a replaceable list of per-domain certificate records, looks one up by bare host name, and
 * turns its certificate text into a byte stream via CertificateUtils.hexToBytes.
 */
package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.net.CertificateUtils
import java.io.ByteArrayInputStream
import java.io.InputStream

class DomainCertStore {

    private var domainCrts: List<DomainCrt>? = null

    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        this.domainCrts = domainCrts
    }

    fun findCrtByDomain(domain: String?): DomainCrt? {
        if (domain.isNullOrBlank()) {
            return null
        }
        return domainCrts?.firstOrNull {
            val reqDomain = it.domain.removePrefix("http://")
                .removePrefix("https://")
                .substringBefore("/")
                .substringBefore(":")
                .substringBefore("：")

            reqDomain == domain
        }
    }

    fun getCrtStream(domainCrt: DomainCrt): InputStream? {
        val content = domainCrt.crt.replace(" ", "").replace("\n", "")
        if (content.isNullOrBlank()) {
            return null
        }
        return try {
            ByteArrayInputStream(
                CertificateUtils.hexToBytes(content)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }
}
