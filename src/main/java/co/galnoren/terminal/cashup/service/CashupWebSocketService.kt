/*
 * Keeps the WebSocket route for this provider as a stub: the public connect answers UNSUPPORTED
 * without using the HttpClient, and close only defers to WebSocketService.
 */
package co.galnoren.terminal.cashup.service

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.service.WebSocketService
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

internal class CashupWebSocketService(
    val resultFlow: MutableStateFlow<Result<JsonElement>?>,
    builder: () -> HttpClient
) : WebSocketService(builder) {

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        return ErrorCode.UNSUPPORTED.toResult()
    }

    /**
     * This overload publishes the UNSUPPORTED result to resultFlow before returning it. Payload
     * and retry have no effect on the outcome.
     */
    private suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: String,
        retry: Int = 0
    ): Result<JsonElement> {
        val result = ErrorCode.UNSUPPORTED.toResult()
        resultFlow.value = result
        return result
    }

    override fun close(device: TerminalDevice) {
        super.close(device)
    }
}
