/*
 * Checks the first X.509 peer certificate of the connection's handshake before going on; with no
 * connection or handshake, the check is skipped.
 */
package com.syvonix.lib.applet.websocket

import okhttp3.Interceptor
import okhttp3.Response
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException

/** Refuses a TLS answer whose server certificate is out of its dates. */
class CertAuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        chain.connection()?.handshake()?.peerCertificates()?.filterIsInstance<X509Certificate>()?.firstOrNull()?.let {
            try {
                it.checkValidity()
            } catch (e: CertificateException) {
                // Turns the validity failure into an SSL peer error, so the call fails before the
                // request is sent.
                throw SSLPeerUnverifiedException("certificate out of date: ${e.message}")
            }
        }
        return chain.proceed(chain.request())
    }
}
