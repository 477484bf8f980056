/*
 * Builds preconfigured Ktor HTTP clients on top of two platform-supplied factories: wssClient
 * wraps client() with WebSockets and logging, while apiClient wraps secureClient() with logging
 * and JSON content negotiation. Subclasses supply the base clients, the WebSocket settings and the
 * retry decision. Each builder applies the caller's block after its own plugins, so callers can
 * add plugins or reconfigure on top.
 */
package co.galnoren.terminal.core.di

import co.galnoren.terminal.core.BuildKonfig
import co.galnoren.terminal.core.util.XLogger
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

abstract class AppModule {
    open val isDesktop: Boolean = false

    /**
     * Inside apiClient the parameter of the same name shadows this property, so a null there is
     * passed to secureClient as null and is not replaced by 30.
     */
    val timeoutInSecond = 30L

    abstract fun client(block: HttpClientConfig<*>.() -> Unit): HttpClient

    abstract fun secureClient(
        timeoutInSecond: Long? = null,
        block: HttpClientConfig<*>.() -> Unit,
    ): HttpClient

    fun wssClient(block: HttpClientConfig<*>.() -> Unit = {}): HttpClient {
        return client {
            install(WebSockets) {
                websocketSettings(this)
            }
            install(Logging) {
                // Debug builds log everything (ALL); other builds still log request and response
                // bodies (BODY).
                level = if (BuildKonfig.DEBUG_ABLE) {
                    io.ktor.client.plugins.logging.LogLevel.ALL
                } else io.ktor.client.plugins.logging.LogLevel.BODY
                logger = object : Logger {
                    override fun log(message: String) {
                        XLogger.info(message)
                    }
                }
            }
            block(this)
        }
    }

    fun apiClient(
        timeoutInSecond: Long? = null,
        block: HttpClientConfig<*>.() -> Unit = {},
    ): HttpClient {
        return secureClient(timeoutInSecond) {
            install(Logging) {
                level = if (BuildKonfig.DEBUG_ABLE) {
                    io.ktor.client.plugins.logging.LogLevel.ALL
                } else io.ktor.client.plugins.logging.LogLevel.BODY
                logger = object : Logger {
                    override fun log(message: String) {
                        XLogger.info(message)
                    }
                }
            }
            install(ContentNegotiation) {
                json(
                    Json {
                        encodeDefaults = true
                        isLenient = true
                        allowSpecialFloatingPointValues = true
                        allowStructuredMapKeys = true
                        prettyPrint = false
                        useArrayPolymorphism = false
                        // ignoreUnknownKeys lets responses carry fields the models lack, while
                        // explicitNulls and encodeDefaults make outgoing JSON include null and
                        // default-valued properties.
                        ignoreUnknownKeys = true
                        explicitNulls = true
                    },
                )
            }
            block(this)
        }
    }

    abstract fun retryRule(exception: Exception): Boolean

    abstract fun websocketSettings(config: WebSockets.Config)
}
