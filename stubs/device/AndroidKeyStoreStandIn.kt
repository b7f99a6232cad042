// Stand-in for the device's keystore, which Robolectric does not provide: a security provider
// named "AndroidKeyStore" that keeps its keys in memory. Whoever plays the device installs it
// (the tests and the start command); the app's own code never does.
package device

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {
    init {
        // Only these two; the device provider also offers key pair and HMAC key generators.
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** The keystore: its entries by alias, shared by every instance. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException()
        /**
         * The device keystore rejects a non-null stream or password here; this ignores both.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
        }
    }

    /** Makes an AES key for a [KeyGenParameterSpec] and keeps it under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = params.keystoreAlias
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = engineInit(null, random)

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(null, random)

        override fun engineGenerateKey(): SecretKey {
            // Unlike device keys, these bytes can be read back, and the spec's key size is
            // ignored: always 256 bits.
            val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "AES")
            keys[checkNotNull(alias)] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, Key>()

        /** Puts a fresh provider in place of any earlier one; the keys it made are kept. */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
