/*
 * Sends one text payload to a terminal device over a raw TCP socket, reads back a single
 * newline-terminated reply and decodes it as the result. The public connect override only reports
 * UNSUPPORTED; the private overload does the work. It moves the device through CONNECTING,
 * CONNECTED and DISCONNECTED using inherited state updates. It also publishes each non-cancelled
 * outcome to resultFlow as well as returning it. The socket and output are shared fields, so a
 * close() call drops whichever socket is current.
 */
package co.galnoren.terminal.atom.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.XenJson

import io.ktor.client.HttpClient
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeString

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement

class AtomWebSocketService: WebSocketService {

    /**
     * Overwritten with the final result of each private connect run that is not cancelled.
     */
    val resultFlow: MutableStateFlow<Result<JsonElement>>

    val builder: () -> HttpClient

    constructor(resultFlow: MutableStateFlow<Result<JsonElement>>, builder: () -> HttpClient): super(builder) {
        this.resultFlow = resultFlow
        this.builder = builder
    }

    /**
     * Set on each connect and nulled after the reply is read or by close(), so only one socket is
     * tracked at a time.
     */
    var socket: Socket? = null

    /**
     * Opened with autoflush on, so each writeString reaches the device without an explicit flush.
     */
    var output: ByteWriteChannel? = null

    // One selector for every connect, so none is left open per attempt.
    private val selectorManager = SelectorManager(Dispatchers.IO)

    /**
     * Ignores its arguments and does not touch resultFlow.
     */
    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>
    ): Result<JsonElement> {
        // no-op
        return ErrorCode.UNSUPPORTED.toResult()
    }

    private suspend fun connect(device: TerminalDevice, port: Int, payload: String?, retry: Int = 0): Result<JsonElement> {
        var result: Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
        try {
            val ipAddress = device.ipAddress

            updateState(device, ConnectionState.CONNECTING)

            XLogger.info("Connecting")

            XLogger.info("Connecting. $ipAddress $port")
            // If this 10 second timeout expires, it throws a CancellationException. That lands in
            // the cancellation branch below, so it is rethrown rather than turned into
            // FAILED_TO_CONNECT.
            socket = withTimeout(10_000L) {
                aSocket(selectorManager).tcp().connect(InetSocketAddress(ipAddress, port))
            }

            XLogger.info("Connecting..")
            val input = socket?.openReadChannel()

            XLogger.info("Connecting...")
            output = socket?.openWriteChannel(true)

            XLogger.info("Connected to the WebSocket ${socket?.isActive}")

            if (payload != null) {
                output?.writeString(payload)
                // The trailing newline ends the request as one line, mirroring the line-based read
                // of the reply.
                output?.writeString("\n")
                XLogger.info("payload: $payload")
            } else {
                close(device)
            }

            updateState(device, ConnectionState.CONNECTED)

            var isSuccess = false
            // Only the first line is read; a null (end of stream) or blank line counts as no
            // response.
            val response = input?.readUTF8Line()
            if (response.isNullOrBlank().not()) {
                XLogger.debug("Result: $response")
                result = XenJson.decodeFromString(response.orEmpty())
                isSuccess = true
            }

            XLogger.info("WebSocket disconnected")

            if (!isSuccess) {
                result = ErrorCode.DECLINED_BY_READER.toResult(message = "No response from EDC, please check payload or EDC")
            }

            // Each call is one request and one reply on its own connection.
            socket?.close()
            socket = null

            updateState(device, ConnectionState.DISCONNECTED)
        } catch (cancellationException: RetryCancellationException) {
            XLogger.error(cancellationException)
            updateState(device, ConnectionState.DISCONNECTED)
            throw cancellationException
        } catch (cancellationException: CancellationException) {
            XLogger.error(cancellationException)
            updateState(device, ConnectionState.DISCONNECTED)
            throw cancellationException
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }

            // A failure with a payload pushes the device priority to Int.MAX_VALUE and marks it
            // UNREACHABLE. With a null payload, both are left unchanged.
            if (payload != null) { // connect failed with payload
                updatePriority(device = device, priority = Int.MAX_VALUE)
            }

            XLogger.error(e)

            result = ErrorCode.FAILED_TO_CONNECT.toResult(message = "Failed to connect to the WebSocket")

            if (payload != null) {
                updateState(device, ConnectionState.UNREACHABLE)
            }
        }
        resultFlow.value = result
        return result
    }

    /**
     * Clears the socket before delegating, so a later connect starts from a null socket.
     */
    override fun close(device: TerminalDevice) {
        socket?.close()
        socket = null
        super.close(device)
    }

}
