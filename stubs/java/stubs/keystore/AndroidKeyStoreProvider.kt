// Stand-in for the device's Android KeyStore, which Robolectric does not provide: a java.security
// Provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator keep secret keys in memory
// for the life of the test JVM. Only what the app calls is here. Tests install it with
// Security.addProvider(AndroidKeyStoreProvider()) before use.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Generated keys go into one map shared by every Store instance, so a key made through
 * AesGenerator can be read from any KeyStore this provider hands out.
 */
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android KeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** The keys by alias; nothing is written to disk. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Keys are only generated inside the KeyStore.")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Keys are only generated inside the KeyStore.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not kept.")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The KeyStore is not exported.")
    }

    /** Generates an AES key of the spec's size and keeps it under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec.")
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec.")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized." }
            // The spec's block modes, paddings and purposes are ignored here, and SecretKeySpec
            // exposes its bytes through getEncoded, unlike Android, whose KeyStore keys give null
            // there and refuse uses the spec does not allow.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    private companion object {
        val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
