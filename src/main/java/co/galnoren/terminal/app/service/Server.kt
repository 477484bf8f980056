/*
 * Runs an embedded Netty HTTP server on the device's IP address and the configured port. runServer
 * publishes the address and running state before startup, adds a pipeline handler named
 * cancellationDetector, stores the engine in server, then starts listening. When a call is
 * aborted, the provider named for that request releases the request's terminal.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.di.getDeviceIPAddress
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.h2h.TerminalH2H
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.RoutingCall

object Server : BaseServer() {
    override suspend fun runServer() {
        ipAddressFlow.value = getDeviceIPAddress()
        serviceStateFlow.value = true
        XLogger.debug("[Server] Starting server at ${ipAddressFlow.value}:${port.value}")

        val embedded = embeddedServer(
            Netty,
            configure = {
                connectors.add(EngineConnectorBuilder().apply {
                    port = this@Server.port.value
                })
                channelPipelineConfig = {
                    addLast("cancellationDetector", AbortableRequestHandler())
                }
            },
            module = { setupRouting(this) }
        )
        server = embedded
        embedded.startSuspend()
    }

    override val isSupported: Boolean = true

    override fun setupAbortObserver(
        call: RoutingCall,
        provider: String,
        requestData: RequestData
    ) {
        super.setupAbortObserver(call, provider, requestData)
        // Registered after the base observer; an unknown provider is skipped, and a missing
        // terminal id is released as an empty string.
        call.invokeOnAbort {
            val terminal = TerminalH2H.getProvider(provider)
            terminal?.release(
                co.galnoren.terminal.h2h.data.TerminalDevice(
                    requestData.terminalId.orEmpty(),
                    ""
                )
            )
        }
    }
}
