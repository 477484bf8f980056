/*
 * Loads the pinned RSA public key from a PEM raw resource. It then builds a TLS context whose
 * trust manager accepts a server only when the first certificate in its chain carries that same
 * key. loadPublicKeyProd throws a RuntimeException on any failure, while createSSLContextProd
 * returns null instead, so callers handle two failure shapes.
 */
package co.galnoren.terminal.core.di

import android.content.Context
import android.util.Base64
import co.galnoren.terminal.core.R
import co.galnoren.terminal.core.util.XLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.KeyFactory
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import javax.security.cert.CertificateException

internal fun loadPublicKeyProd(context: Context): PublicKey {
    return try {
        val inputStream = context.resources.openRawResource(R.raw.cert)
        val reader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            stringBuilder.append(line)
        }
        reader.close()
        val publicKeyString = stringBuilder.toString()
        // Once the BEGIN and END markers are removed, the rest is decoded as Base64 into the DER
        // key bytes.
        val keyBytes = Base64.decode(
            publicKeyString
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\n", ""), Base64.DEFAULT
        )
        val keySpec = X509EncodedKeySpec(keyBytes)
        // Only RSA keys parse; any other algorithm throws here and is wrapped below.
        KeyFactory.getInstance("RSA").generatePublic(keySpec)
    } catch (e: Exception) {
        throw RuntimeException("Error loading public key", e)
    }
}

internal fun createSSLContextProd(publicKey: PublicKey): Pair<SSLContext, X509TrustManager>? {
    return try {
        val sslContext = SSLContext.getInstance("TLS")
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

            override fun checkServerTrusted(
                chain: Array<X509Certificate>,
                authType: String
            ) {
                // An empty chain is rejected before indexing, so chain[0] below always exists.
                if (chain.isEmpty()) {
                    throw CertificateException("Certificate chain is empty")
                }
                val trustedKey = chain[0].publicKey
                // Only the leaf certificate's key is compared, using PublicKey equality with the
                // loaded key.
                if (trustedKey != publicKey) {
                    throw CertificateException("Server's public key does not match expected public key")
                }
                XLogger.info("Cert Trusted")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        }
        // No key managers are passed and the default random source is used, so the pinning trust
        // manager is the only one installed.
        sslContext.init(null, arrayOf(trustManager), null)
        Pair(sslContext, trustManager)
    } catch (e: Exception) {
        // Any failure while building the context yields null rather than an exception.
        null
    }
}

fun getAppModule(): AppModule {
    return AndroidAppModule
}

/**
 * Each read calls getAppModule, which returns the AndroidAppModule object.
 */
@get:JvmName("appModule")
val appModule: AppModule get() = getAppModule()
