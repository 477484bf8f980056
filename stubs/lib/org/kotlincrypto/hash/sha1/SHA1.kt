// Replacement for org.kotlincrypto.hash:sha1 (not served here), handing on to the JDK's SHA-1.
package org.kotlincrypto.hash.sha1

import java.security.MessageDigest

class SHA1 {
    private val digest = MessageDigest.getInstance("SHA-1")

    fun digest(input: ByteArray): ByteArray = digest.digest(input)
}
