/*
 * Parses X.509 certificates from streams, hashes certificates with SHA-256 into uppercase hex, and
 * checks whether a locally held certificate matches one presented by a server. parseCertificate
 * and both certSha256 overloads catch any Exception, print its stack trace and return null, so
 * callers only ever see null on failure. matchCertificates computes subject, public-key text and
 * SHA-256 for each side, logs them, and requires all three to be equal. bytesToHex and hexToBytes
 * convert between bytes and hex, two characters per byte, high nibble first.
 */
package com.syvonix.lib.applet.net;

import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtils {

    public static X509Certificate parseCertificate(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            CertificateFactory instance;
            instance = CertificateFactory.getInstance("X.509");
            if (instance == null) {
                return null;
            }
            // Reads one certificate from the stream; if it is not an X509Certificate, the cast
            // throws, which the catch below turns into a null result.
            X509Certificate generateCertificate = (X509Certificate) instance.generateCertificate(inputStream);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry(generateCertificate.getSubjectX500Principal().getName(), generateCertificate);
            inputStream.close();
            return generateCertificate;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Digests the DER encoding from getEncoded, giving 64 uppercase hex characters, or null for a
     * null certificate or when encoding or hashing fails.
     */
    public static String certSha256(Certificate certificate) {
        if (certificate == null) {
            return null;
        }

        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            return bytesToHex(instance.digest(certificate.getEncoded()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same digest for the javax.security.cert type, which matchCertificates uses for the server
     * side, so both sides produce directly comparable hex strings.
     */
    public static String certSha256(javax.security.cert.Certificate certificate) {
        if (certificate == null) {
            return null;
        }

        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            return bytesToHex(instance.digest(certificate.getEncoded()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 比较本地证书与服务端证书的主体、公钥和SHA-256值是否一致
     */
    public static boolean matchCertificates(X509Certificate localCertificate, javax.security.cert.X509Certificate serverCertificate) {
        // A missing certificate on either side never counts as a match.
        if (localCertificate == null) return false;
        if (serverCertificate == null) return false;

        // local cert
        Principal localPrincipal = localCertificate.getSubjectDN();
        String localPrincipalString = (localPrincipal != null) ? localPrincipal.toString() : null;
        PublicKey localPublicKey = localCertificate.getPublicKey();
        // Keys are compared by their toString text, not their encoded bytes.
        String localPublicKeyString = (localPublicKey != null) ? localPublicKey.toString() : null;
        String localSha256 = certSha256(localCertificate);

        FinAppTrace.d("FinSSLSocketUtil", "localPrincipalString : " + localPrincipalString);
        FinAppTrace.d("FinSSLSocketUtil", "localPublicKeyString : " + localPublicKeyString);
        FinAppTrace.d("FinSSLSocketUtil", "localSha256 : " + localSha256);

        // server cert
        Principal serverPrincipal =  serverCertificate.getSubjectDN();
        String serverPrincipalString = (serverPrincipal != null) ? serverPrincipal.toString() : null;
        PublicKey serverPublicKey = serverCertificate.getPublicKey();
        String serverPublicKeyString = (serverPublicKey != null) ? serverPublicKey.toString() : null;
        String serverSha256 = certSha256(serverCertificate);

        FinAppTrace.d("FinSSLSocketUtil", "serverPrincipalString : " + serverPrincipalString);
        FinAppTrace.d("FinSSLSocketUtil", "serverPublicKeyString : " + serverPublicKeyString);
        FinAppTrace.d("FinSSLSocketUtil", "serverSha256 : " + serverSha256);

        // TextUtils.equals treats two nulls as equal, so two certificates that both lack a subject
        // still pass this check.
        if (!TextUtils.equals(localPrincipalString, serverPrincipalString)) {
            return false;
        }
        if (!TextUtils.equals(localPublicKeyString, serverPublicKeyString)) {
            return false;
        }
        // The digests cover the whole encoding, so this step only passes when both certificates
        // are byte-identical.
        if (!TextUtils.equals(localSha256, serverSha256)) {
            return false;
        }

        return true;
    }

    /**
     * Reads characters in pairs, the first as the high nibble and the second as the low one,
     * case-insensitively; an odd trailing character is ignored because the length is halved, and a
     * null string throws. Example: "a5" gives 'A' = 10 and '5' = 5, so (10 << 4) | 5 = 0xA5.
     */
    public static byte[] hexToBytes(String hexString) {
        char[] chars = hexString.toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        String str = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            int a = str.indexOf(Character.toUpperCase(chars[(i * 2)]));
            byte b = (byte) (a & 0xFF);
            int a2 = str.indexOf(Character.toUpperCase(chars[(i * 2 + 1)]));
            byte b2 = (byte) (a2 & 0xFF);

            // Shifting the high digit four bits left and OR-ing in the low digit packs both into
            // one byte.
            int c = (b << 4);
            int c2 = (b2);
            bytes[i] = (byte) (c | c2);
        }
        return bytes;
    }


    /**
     * Each byte is masked to 0..255 before splitting, so negative bytes do not sign-extend: -1
     * becomes 0xFF, then the 15 >>> 4 and 15 & 0x0F lookups give "FF". An empty array yields an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_CHARS[v >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(chars);
    }
}
