/*
 * Sends one JSON POST over HTTP to a terminal device and turns the reply into a Result. connect
 * builds a fresh client for each call through createClient, which stores it in clients under the
 * device id so that close can later cancel and drop it. On success the device's connection state
 * moves from CONNECTING to CONNECTED and then to DISCONNECTED; it moves to UNREACHABLE when the
 * request or the parsing fails. Each result that is not cut short by cancellation is both returned
 * and written to resultFlow.
 */
package co.galnoren.terminal.shc.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * resultFlow holds the latest finished connect result, and builder is handed to the base class and
 * called once per connect.
 */
class SHCWebSocketService(
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
    private val shouldRetry: (Exception) -> Boolean,
    builder: () -> HttpClient
) : WebSocketService(builder) {

    /**
     * Maps a device id to the client of its latest connect, so a second connect for the same
     * device overwrites the entry.
     */
    internal var clients: MutableMap<String, HttpClient> = mutableMapOf()

    /**
     * Replaces any client already stored under the same device id without closing it; connect
     * closes each client it made before it returns.
     */
    fun createClient(device: TerminalDevice): HttpClient {
        val newClient = builder()
        clients[device.id] = newClient
        return newClient
    }

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        return connect(device, port, payload, 0)
    }

    private suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
        retry: Int = 0
    ): Result<JsonElement> {
        // Every path that reaches the end of the method assigns result, so this default only
        // satisfies definite assignment.
        var result: Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
        try {
            val endpoint = "http://${device.ipAddress}:${port}"

            XLogger.info("Connecting to the $endpoint")
            updateState(device, ConnectionState.CONNECTING)
            val client = createClient(device)
            // The lambda configures the request before it is sent; the device counts as connected
            // once the terminal has answered.
            val response = client.post(Url(endpoint)) {
                contentType(ContentType.parse("application/json"))
                if (payload != null) {
                    setBody(JsonObject(payload))
                }
            }
            XLogger.info("Connected to the WebSocket")
            updateState(device, ConnectionState.CONNECTED)
            XLogger.info("WebSocket disconnected")
            // A body that is not valid JSON throws here and falls into the generic catch, which
            // moves the state from CONNECTED to UNREACHABLE; an empty array "[]" yields
            // Success(null) on the next line.
            val json = xenJson.decodeFromString<JsonElement>(response.bodyAsText())
            // An array response is reduced to its first element
            result = Result.Success(if (json is JsonArray) json.firstOrNull() else json)
            client.close()
            updateState(device, ConnectionState.DISCONNECTED)
        } catch (e: RetryCancellationException) {
            updateState(device, ConnectionState.DISCONNECTED)
            throw e
        } catch (e: CancellationException) {
            updateState(device, ConnectionState.DISCONNECTED)
            throw e
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }
            // The failing device is given the largest Int as its priority.
            updatePriority(device, Int.MAX_VALUE)
            XLogger.error(e)
            result = ErrorCode.FAILED_TO_CONNECT.toResult("Failed to connect to the WebSocket")
            updateState(device, ConnectionState.UNREACHABLE)
        } finally {
            // The client is closed whatever the outcome, a failed or cancelled request included.
            clients[device.id]?.close()
        }
        resultFlow.value = result
        return result
    }

    /**
     * Cancels the client's coroutine scope before closing it, drops the map entry, then lets the
     * base class finish; an unknown id only reaches the base close.
     */
    override fun close(terminalID: String) {
        clients[terminalID]?.run {
            cancel()
            close()
        }
        clients.remove(terminalID)
        super.close(terminalID)
    }
}
