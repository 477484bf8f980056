/*
 * Implements BaseSecurity with AES in ECB mode and PKCS5 padding through javax.crypto, turning
 * UTF-8 text into Base64 ciphertext and back. Both directions catch any exception, log it, and
 * return an ENCRYPTION_FAILED result instead of throwing.
 */
package co.galnoren.terminal.core.di

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.util.XLogger
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class Security(apiKey: String) : BaseSecurity(apiKey) {
    @OptIn(ExperimentalEncodingApi::class)
    @Suppress("TooGenericExceptionCaught")
    override fun encrypt(key: ByteArray, strToEncrypt: String): Result<String> {
        try {
            val secretKey = SecretKeySpec(key, "AES")
            // A new Cipher is created on each call, so no cipher state is shared between calls.
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            // PKCS5 padding rounds output up to whole 16-byte blocks, so a 5-byte string becomes
            // 16 bytes and then 24 Base64 characters.
            return Result.Success(
                Base64.encode(
                    cipher.doFinal(strToEncrypt.toByteArray(Charset.forName("UTF-8"))),
                ),
            )
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }
            XLogger.error(e)
        }
        return ErrorCode.ENCRYPTION_FAILED.toResult("Error encrypting data")
    }

    @OptIn(ExperimentalEncodingApi::class)
    @Suppress("TooGenericExceptionCaught")
    override fun decrypt(key: ByteArray, strToDecrypt: String): Result<String> {
        try {
            val secretKey = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            // Bad Base64, a wrong key or broken padding throw inside this try and end in the
            // failure result below.
            return Result.Success(
                String(
                    cipher.doFinal(Base64.decode(strToDecrypt)),
                    Charset.forName("UTF-8"),
                ),
            )
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }
            XLogger.error(e)
        }
        return ErrorCode.ENCRYPTION_FAILED.toResult("Error encrypting data")
    }
}
