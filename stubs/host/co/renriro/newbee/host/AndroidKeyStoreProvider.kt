/*
 * Stand-in for the Android keystore, a device that these machines lack: a java.security.Provider
 * named AndroidKeyStore with an in-memory KeyStore and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and keeps the key under its alias. The host installs it; main code does not
 * know it.
 */
package co.renriro.newbee.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(
            alias: String,
            key: Key,
            password: CharArray?,
            chain: Array<out Certificate>?,
        ) {
            // Takes only secret keys; Android's keystore also stores private keys with their
            // certificate chains.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Does nothing; Android's keystore throws here, as it cannot be written to a stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Ignores the stream; Android's keystore throws when given one that is not null.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec needed")
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("KeyGenParameterSpec needed")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val bits = if (spec.keySize > 0) spec.keySize else 256
            // The key holds its raw bytes, so getEncoded returns them; Android keystore keys
            // return null there.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, SecretKey>()

        /** Security is JVM-wide, so each sandbox installs its own copy with no keys yet. */
        fun install() {
            keys.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
