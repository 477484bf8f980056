/*
 * Builds the Android HTTP clients for the shared AppModule on the OkHttp engine, and sets the
 * websocket ping and the retry rule. client() uses a context built from the key set by
 * loadPublicKey, or an AllCertsTrustManager context if no key was loaded first. secureClient()
 * applies a per-call or default timeout. In each builder the caller's block runs last, so it can
 * override these settings.
 */
package co.galnoren.terminal.core.di

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.io.EOFException
import java.security.PublicKey
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import okhttp3.OkHttpClient

object AndroidAppModule : AppModule() {
    /**
     * Null until loadPublicKey runs. client() reads it when each client is built, so a client
     * built earlier keeps the context chosen at that time.
     */
    internal var publicKey: PublicKey? = null

    fun loadPublicKey(context: Context) {
        publicKey = loadPublicKeyProd(context)
    }

    override fun client(block: HttpClientConfig<*>.() -> Unit): HttpClient {
        val hostNameVerifier = HostnameVerifier { _: String, _: SSLSession -> true }

        return HttpClient(OkHttp) {
            engine {
                config {
                    // Certificate pinning
                    val sslContextAndTrustManager = publicKey?.let {
                        // createSSLContextProd yields a pair of context and trust manager, the
                        // same shape as the fallback branch, so both branches feed the lines
                        // below.
                        createSSLContextProd(it)
                    } ?: run {
                        val allOpenSslContext = SSLContext.getInstance("SSL")
                        val anyTrustManager = AllCertsTrustManager()
                        allOpenSslContext.init(
                            null,
                            arrayOf<TrustManager>(anyTrustManager),
                            SecureRandom()
                        )
                        Pair(allOpenSslContext, anyTrustManager)
                    }

                    val sslContext = sslContextAndTrustManager.first
                    val trustManager = sslContextAndTrustManager.second
                    // OkHttp takes the trust manager together with the socket factory, which is
                    // why the pair stays together.
                    sslSocketFactory(sslContext.socketFactory, trustManager)
                    hostnameVerifier(hostNameVerifier)
                    preconfigured = OkHttpClient.Builder()
                        .pingInterval(
                            20L,
                            TimeUnit.SECONDS
                        )
                        .build()
                }
            }
            // Runs after the engine setup, so the caller's settings are applied on top of it.
            block()
        }
    }

    override fun secureClient(
        timeoutInSecond: Long?,
        block: HttpClientConfig<*>.() -> Unit
    ): HttpClient {
        // A null argument falls back to the module-wide default. For example, secureClient(5)
        // gives 5-second connect, write and read timeouts.
        val timeout = timeoutInSecond ?: this.timeoutInSecond
        return HttpClient(OkHttp) {
            engine {
                // Set on the engine itself: the engine makes its client builder from it before
                // the config blocks run.
                preconfigured = OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .build()
            }
            block()
        }
    }

    override fun websocketSettings(config: WebSockets.Config) {
        config.apply {
            // 20000 ms is the same 20 seconds as the OkHttp ping interval used in client().
            pingIntervalMillis = 20000L
        }
    }

    /**
     * Yields true only for an EOFException or one of its subclasses; any other exception yields
     * false.
     */
    override fun retryRule(exception: Exception): Boolean {
        when (exception) {
            is EOFException -> {
                return true
            }
        }
        return false
    }
}
