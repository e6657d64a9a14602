/*
 * Checks TLS hostnames against per-domain certificates held by the applet context, falling back to
 * OkHttp's standard hostname check where no stored certificate applies. verify reads the peer
 * chain, looks up the stored certificate for the host, and lets the domain's strong-verify flag
 * decide between rejecting and the default check. Failures and expiry are reported through the
 * optional listener before the result is returned.
 */
package com.syvonix.lib.applet.net

import okhttp3.internal.tls.OkHostnameVerifier
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.FinAppContext

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.security.cert.X509Certificate

internal class DomainCrtHostnameVerifier(
    private val appContext: FinAppContext,
    private val failListener: VerifyFailListener? = null
) : HostnameVerifier {

    private fun isStrongVerifyDomain(domain: String?): Boolean {
        return appContext.isStrongVerify(domain)
    }

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // A peer that cannot be verified leaves certs null, which sends the call to the plain
        // hostname check below.
        var certs: Array<X509Certificate>? = null
        if (session != null) {
            try {
                certs = session.peerCertificateChain
            } catch (e: SSLPeerUnverifiedException) {
                e.printStackTrace()
            }

        }

        if (certs == null || certs.isEmpty()) {
            return verifyDefault(hostname, session)
        }

        val checker = appContext.domainCrtChecker
        val domainCrt = checker?.findCrtByDomain(hostname)

        val enabledStrongVerify = isStrongVerifyDomain(hostname)

        // With no checker or no stored certificate, strong-verify domains are rejected outright
        // and other domains get only the default check.
        if (checker == null || domainCrt == null) {
            return if (enabledStrongVerify) {
                failListener?.onVerifyFail()
                false
            } else {
                verifyDefault(hostname, session)
            }
        }

        // A stored certificate that cannot be parsed counts as a failure whether or not the domain
        // uses strong verify.
        val certificate = toX509Certificate(domainCrt) ?: run {
            failListener?.onVerifyFail()
            return false
        }

        if (domainCrt.expired) {
            return if (enabledStrongVerify) {
                failListener?.onCrtExpired()
                false // strongVerify, 过期不可信
            } else {
                failListener?.onCrtExpired()
                verifyDefault(hostname, session) // 非strongVerify, 过期按默认主机名校验
            }
        }

        // The hostname must match the configured certificate and the peer leaf before the peer chain is compared.
        if (!OkHostnameVerifier.INSTANCE.verify(hostname, certificate) || !verifyDefault(hostname, session)) {
            failListener?.onVerifyFail()
            return false
        }

        // Passes if any certificate in the peer chain, not only the leaf, matches the stored one.
        for (cert in certs) {
            if (CertificateUtils.matchCertificates(certificate, cert)) {
                return true
            }
        }

        failListener?.onVerifyFail()
        return false
    }

    private fun verifyDefault(hostname: String?, session: SSLSession?): Boolean {
        // A missing hostname or session is treated as a mismatch.
        if (hostname == null || session == null) {
            return false
        }
        return OkHostnameVerifier.INSTANCE.verify(hostname, session)
    }

    private fun toX509Certificate(domainCrt: DomainCrt): java.security.cert.X509Certificate? {
        val stream = appContext.domainCrtChecker.getCrtStream(domainCrt)
        return CertificateUtils.parseCertificate(stream)
    }

    interface VerifyFailListener {

        /**
         * 校验匹配失败
         */
        fun onVerifyFail()

        /**
         * 证书过期
         */
        fun onCrtExpired()
    }
}
