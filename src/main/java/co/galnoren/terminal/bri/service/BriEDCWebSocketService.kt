/*
 * Connects to a payment terminal over a secure WebSocket, sends one encrypted JSON request, and
 * turns the first text frame received into a Result, which is both returned and written to the
 * shared resultFlow. The public connect encrypts the payload and passes the string to the private
 * connect. The private connect builds a client through createClient, records the session, and
 * retries a failed attempt by calling itself with a higher count. Clients and sessions live in
 * maps keyed by device id, and close drops both, so each attempt is closed before the next one
 * starts.
 */
package co.galnoren.terminal.bri.service

import co.galnoren.terminal.bri.BuildKonfig
import co.galnoren.terminal.bri.data.parseBriResponse
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.di.getSecurity
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.wss
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Counts retries after the first attempt, so a request is tried at most four times.
 */
private const val MAX_RETRY = 3

class BriEDCWebSocketService(
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
    private val shouldRetry: (Exception) -> Boolean,
    builder: () -> HttpClient,
) :
    WebSocketService(builder) {

    private var security: BaseSecurity = getSecurity(BuildKonfig.default_encryption_key)
    /**
     * Keyed by device id; close looks the client up here to cancel and close it, then removes it.
     */
    internal var clients: MutableMap<String, HttpClient> = mutableMapOf()
    internal var sessions: MutableMap<String, DefaultClientWebSocketSession> = mutableMapOf()

    /**
     * Stores the new client under the device id so that a later close(device.id) can find and shut
     * it down.
     */
    fun createClient(device: TerminalDevice): HttpClient {
        val client = builder()
        clients[device.id] = client

        return client
    }

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
    ): Result<JsonElement> {
        // A null payload skips encryption, leaving encrypt null, so the private connect gets a
        // null string and sends nothing.
        val encrypt = payload?.let {
            security.encrypt(xenJson.encodeToString(JsonObject.serializer(), JsonObject(payload)))
        }

        // An encryption error is turned into a Result and returned straight away, without opening
        // a socket or writing to resultFlow.
        if (encrypt?.error != null) {
            return encrypt.error!!.transform()
        }

        return connect(
            device = device,
            port = port,
            payload = encrypt?.data,
        )
    }

    private suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: String?,
        retry: Int = 0,
    ): Result<JsonElement> {
        // Placeholder only: every path that reaches the end assigns result, either from the parsed
        // frame, the no-response error or the connect failure.
        var result: Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
        var hasResult = false
        val ipAddress = device.ipAddress
        try {
            val endpoint = "wss://$ipAddress:$port"
            XLogger.info("Connecting to the $endpoint")
            device.updateState(ConnectionState.CONNECTING)

            val client = createClient(device = device)
            client.wss(method = HttpMethod.Get, host = ipAddress, port = port) {
                sessions[device.id] = this
                XLogger.info("Connected to the WebSocket")

                XLogger.info("Send payload: $payload")
                device.updateState(ConnectionState.CONNECTED)
                // With no payload nothing is sent and the session ends here, so no response frame is
                // awaited (cancelling it made OkHttp fail the read, and the connect was retried for ever).
                if (payload != null) {
                    send(Frame.Text(payload))
                } else {
                    return@wss
                }

                // Binary, Close and other frames are only logged, and the loop keeps reading until
                // a text frame arrives or the channel ends.
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Text -> {
                            result = frame.readText().parseBriResponse()
                            hasResult = true
                            // the first text frame is the response
                            break
                        }

                        is Frame.Binary -> {
                            XLogger.info("Received binary data")
                        }

                        is Frame.Close -> {
                            XLogger.info("WebSocket closed")
                        }

                        else -> {
                            XLogger.info("Received other frame: $frame")
                        }
                    }
                }
                XLogger.info("WebSocket disconnected")
            }

            // Reached when the session ended with no text frame, including the null-payload case
            // where nothing was sent.
            if (!hasResult) {
                result = ErrorCode.DECLINED_BY_READER
                    .toResult("No response from EDC, please check payload or EDC")
            }

            close(device.id)
            device.updateState(ConnectionState.DISCONNECTED)
        } catch (e: RetryCancellationException) {
            device.updateState(ConnectionState.DISCONNECTED)
            throw e
        } catch (e: CancellationException) {
            device.updateState(ConnectionState.DISCONNECTED)
            throw e
        } catch (e: Exception) {
            // The failed attempt's client is closed before a retry or the final failure.
            close(device.id)
            // retry while allowed or while the device is still connected, up to MAX_RETRY times
            e.message?.let { XLogger.debug(it) }
            // Example: attempts run with retry 0, 1, 2 and 3; when the attempt with retry 3 fails,
            // 3 < 3 is false, so the failure result is built after four attempts.
            if (retry < MAX_RETRY && (shouldRetry(e) || device.state.value == ConnectionState.CONNECTED)) {
                // The retry counts one more attempt and builds a fresh client through
                // createClient; the nested call publishes its own result, so this frame returns it
                // unchanged.
                return connect(device = device, port = port, payload = payload, retry = retry + 1)
            }
            if (payload != null) {
                // skip priority update when there is no payload
                device.updatePriority(Int.MAX_VALUE)
            }
            XLogger.error(e)
            result = ErrorCode.FAILED_TO_CONNECT.toResult("Failed to connect to the WebSocket")
            if (payload != null) {
                // skip state update when there is no payload
                device.updateState(ConnectionState.UNREACHABLE)
            }
        }

        // Each private connect call that does not throw writes exactly one value, since frames
        // that retry return before reaching this line.
        resultFlow.value = result
        return result
    }

    override fun close(terminalID: String) {
        val client = clients[terminalID]
        // The client is cancelled as a coroutine scope and then closed, before both map entries
        // are removed and the base close runs for the same id.
        client?.cancel()
        client?.close()

        sessions.remove(terminalID)
        clients.remove(terminalID)
        super.close(terminalID)
    }
}
