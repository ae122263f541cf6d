/*
 * Pins a TLS server to one SHA-256 certificate fingerprint instead of validating an issuer chain:
 * only the first certificate the server sends is hashed, hex-encoded and compared with the
 * expected value, ignoring letter case and colons.
 */
package com.syratec.omniclip.ui

import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager

class FingerprintTrustManager(private val certFingerprint: String) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit


    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (chain.isNullOrEmpty()) {
            throw SSLException("No server certificate")
        }
        // SHA-256 of the leaf certificate, compared against the pinned fingerprint
        val certificateFingerprint = MessageDigest
            .getInstance("SHA-256")
            .digest(chain[0].encoded)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

        // Colons are stripped only from the pinned value, so a pinned "AB:CD" matches a computed
        // "abcd".
        if (!certificateFingerprint.equals(
                certFingerprint.replace(":", ""),
                ignoreCase = true
            )
        ) {
            throw SSLException("Certificate fingerprint mismatch. Scan the latest desktop QR code.")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()



}
