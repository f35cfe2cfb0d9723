package lk.gov.dmc.sldms.mobile

/** Encrypts the relay numbers kept in preferences with the app's keystore key ([AuthKeystoreCrypto]). */
object RelayCrypto {
    fun encrypt(s: String): String = AuthKeystoreCrypto.encrypt(s)

    /** Returns "" when [s] cannot be decrypted; callers treat that as nothing stored. */
    fun decrypt(s: String): String = try {
        AuthKeystoreCrypto.decrypt(s)
    } catch (_: Exception) {
        ""
    }
}
