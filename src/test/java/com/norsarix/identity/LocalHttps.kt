/*
 * Builds a throwaway HTTPS setup for tests. It makes a fresh P-256 key pair and a self-signed
 * certificate for localhost and 127.0.0.1. One PKCS12 key store serves both the server's key
 * manager and the client's trust manager. The returned MockWebServer presents that certificate,
 * and the returned OkHttpClient trusts only that certificate, so a new pair is created on every
 * call.
 */
package com.norsarix.identity

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator

/** A loopback HTTPS MockWebServer and a client that trusts only its fresh self-signed certificate. */
internal fun localHttps(): Pair<MockWebServer, OkHttpClient> {
    val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    // X509V3CertificateGenerator is deprecated in Bouncy Castle, so the warning is silenced for
    // this one value.
    @Suppress("DEPRECATION")
    val certificate = X509V3CertificateGenerator().apply {
        setSerialNumber(BigInteger.ONE)
        setIssuerDN(X500Principal("CN=localhost"))
        setSubjectDN(X500Principal("CN=localhost"))
        // The certificate is valid from one minute before now to one hour after, which tolerates
        // small clock differences and outlasts a test run.
        setNotBefore(Date(System.currentTimeMillis() - 60_000))
        setNotAfter(Date(System.currentTimeMillis() + 3_600_000))
        setPublicKey(pair.public)
        setSignatureAlgorithm("SHA256withECDSA")
        addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
            GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
    }.generate(pair.private)
    val keys = KeyStore.getInstance("PKCS12").apply {
        load(null)
        // An empty password is used both here and when initializing the key manager below; the two
        // must match.
        setKeyEntry("server", pair.private, CharArray(0), arrayOf(certificate))
    }
    // Because the trust manager is built from the same key store, the client accepts this
    // self-signed certificate and none of the default authorities.
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        .trustManagers.single() as X509TrustManager
    val context = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }.keyManagers,
            arrayOf(trust), null)
    }
    // The false argument tells MockWebServer not to tunnel through a proxy; it serves TLS
    // directly.
    val server = MockWebServer().apply { useHttps(context.socketFactory, false) }
    return server to OkHttpClient.Builder().sslSocketFactory(context.socketFactory, trust).build()
}
