/*
 * Keys made here are plain SecretKeySpec objects whose bytes can be read, unlike real Android
 * Keystore keys, whose getEncoded gives null.
 */
package lk.gov.dmc.sldms.mobile.stubs

// Stands in for the device's Android Keystore, which Robolectric does not provide. Tests and the
// start install it with Security.addProvider(AndroidKeyStoreStub()); the app never does. It offers
// the two services the app calls: KeyStore "AndroidKeyStore" (load, getKey) and KeyGenerator "AES"
// (init with a KeyGenParameterSpec, generateKey). Keys are kept in memory by alias, for one process.

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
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

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", StubKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubKeyStore()
        })
        putService(object : Service(this, "KeyGenerator", "AES", StubAesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubAesKeyGenerator()
        })
    }

    companion object {
        /** Keys by alias, shared by every KeyStore and KeyGenerator instance of the process. */
        val keys = ConcurrentHashMap<String, SecretKey>()
    }

    /** Like the device, generating a key also stores it under the spec's alias. */
    class StubAesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keyBits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keyBits = spec.keySize
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("not initialised")
            val key = SecretKeySpec(ByteArray(keyBits / 8).also { random.nextBytes(it) }, "AES")
            keys[a] = key
            return key
        }
    }

    class StubKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be exported")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        /**
         * This stub refuses and never reports certificate entries, gives null creation dates and
         * rejects non-secret keys, whereas the real Android Keystore stores certificates and
         * private keys and dates each entry.
         */
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null

        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw KeyStoreException("only secret keys are kept")
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("encoded keys are not supported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw KeyStoreException("certificates are not supported")
    }
}
