/*
 * Holds an AES key derived from the API key and routes encrypt and decrypt calls through abstract
 * platform implementations that receive that key.
 */
package co.galnoren.terminal.core.di

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.util.XLogger
import io.ktor.utils.io.core.toByteArray
import org.kotlincrypto.hash.sha1.SHA1

abstract class BaseSecurity(private val apiKey: String) {
    private var key = ByteArray(0)

    init {
        setKey()
    }

    fun encrypt(strToEncrypt: String): Result<String> {
        return encrypt(key, strToEncrypt)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun setKey() {
        try {
            key = apiKey.toByteArray(Charsets.UTF_8)
            val sha = SHA1()
            // SHA-1 yields 20 bytes; copyOf(16) keeps the first 16, the length an AES-128 key
            // needs.
            key = sha.digest(key)
            key = key.copyOf(16) // use only first 128 bits
        } catch (e: Exception) {
            XLogger.error(e)
        }
    }

    fun decrypt(strToDecrypt: String): Result<String> {
        return decrypt(key, strToDecrypt)
    }

    abstract fun encrypt(key: ByteArray, strToEncrypt: String): Result<String>

    abstract fun decrypt(key: ByteArray, strToDecrypt: String): Result<String>
}
