package co.galnoren.terminal.ntt.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.formatTransactionDateTime
import co.galnoren.terminal.ntt.utils.xml.convertJsonObjectToXmlManually
import co.galnoren.terminal.ntt.utils.xml.convertSimpleXmlToSimpleJsonManually
import io.ktor.client.HttpClient
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeString
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalTime::class)
class NTTWebSocketService(
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
    private val shouldRetry: (e: Exception) -> Boolean,
    builder: () -> HttpClient
) : WebSocketService(builder) {

    var sockets: MutableMap<String, Socket> = mutableMapOf()

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        // The XML is stripped of newlines so the whole request goes out as one line, terminated
        // by the single newline written after it. Spaces stay, as field values may hold them.
        return connect(
            device,
            port,
            payload?.let { JsonObject(it) }?.convertJsonObjectToXmlManually()?.replace("\n", ""))
    }

    private suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: String?,
        retry: Int = 0
    ): Result<JsonElement> {
        var result = ErrorCode.UNKNOWN_ERROR.toResult<JsonElement>()
        val ipAddress = device.ipAddress
        var socket: Socket? = null
        // One selector for this call, closed with its socket when the call ends.
        val selectorManager = SelectorManager(Dispatchers.IO)
        try {
            updateState(device, ConnectionState.CONNECTING)
            XLogger.info("Connecting")
            XLogger.info("Connecting. $ipAddress $port")
            // The connect is bounded to 10000 ms. A timeout ends as an unreachable terminal
            // (FAILED_TO_CONNECT), like a refused connect.
            sockets[device.id] = withTimeoutOrNull(10000) {
                aSocket(selectorManager).tcp().connect(InetSocketAddress(ipAddress, port))
            } ?: throw SocketTimeoutException("Connect timed out")

            XLogger.info("Connecting..")
            socket = sockets[device.id]
            val input = socket?.openReadChannel()
            XLogger.info("Connecting...")
            // Auto-flush is on, so the written payload is sent without an explicit flush. The
            // channel is this call's own, so calls to other terminals can't write into it.
            val output = socket?.openWriteChannel(true)

            XLogger.info("Connected to the WebSocket ${socket?.isActive}")

            updateState(device, ConnectionState.CONNECTED)

            // With no payload, the socket is closed straight after connecting, so this call only
            // proves the terminal is reachable.
            if (payload == null) {
                close(device)
            } else {
                output?.writeString(payload)
                output?.writeString("\n")

                XLogger.info("payload:\n$payload")
            }

            // Only one line is read as the reply, and none without a payload. A null or blank
            // reply ends as DECLINED_BY_READER.
            val reply = if (payload != null) input?.readUTF8Line() else null

            var found = false
            if (!reply.isNullOrBlank()) {
                XLogger.debug("Result:\n$reply")

                // Fields whose values are parsed as numbers
                val numberList = mapOf(
                    "amount" to Double,
                    "monthly_due" to Double,
                    "total_due" to Double,
                )

                // Fields with null content are dropped. payment_date is set to the current UTC
                // time and, being on the right of the plus, replaces any payment_date in the
                // reply.
                val json = reply.convertSimpleXmlToSimpleJsonManually(numberList = numberList)
                    .filter { it.value.jsonPrimitive.contentOrNull != null } + mapOf(
                    "payment_date" to JsonPrimitive(
                        Clock.System.now().toLocalDateTime(TimeZone.UTC).formatTransactionDateTime()
                    )
                )

                result = Result.Success(data = JsonObject(json))

                found = true
            }
            XLogger.info("WebSocket disconnected")
            if (!found) {
                result = ErrorCode.DECLINED_BY_READER.toResult(
                    message = "No response from EDC, please check payload or EDC"
                )
            }
            close(device)
            updateState(device, ConnectionState.DISCONNECTED)
        } catch (rce: RetryCancellationException) {
            XLogger.error(rce)
            updateState(device, ConnectionState.DISCONNECTED)
            throw rce
        } catch (ce: CancellationException) {
            XLogger.error(ce)
            updateState(device, ConnectionState.DISCONNECTED)

            throw ce
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }
            // Priority and UNREACHABLE are set only when a payload was sent, so a failed
            // reachability check leaves them unchanged.
            if (payload != null) {
                updatePriority(device, Int.MAX_VALUE)
            }

            XLogger.error(e)
            result = ErrorCode.FAILED_TO_CONNECT.toResult("Failed to connect to the WebSocket")
            if (payload != null) {
                updateState(device, ConnectionState.UNREACHABLE)
            }
        } finally {
            // A socket left open by a failure or cancellation is closed here too.
            sockets.remove(device.id)?.close()
            selectorManager.close()
        }
        resultFlow.value = result
        return result
    }

    /**
     * An unknown terminal ID skips the socket calls and still reaches super.close.
     */
    override fun close(terminalID: String) {
        sockets[terminalID]?.cancel()
        sockets[terminalID]?.close()
        sockets.remove(terminalID)
        super.close(terminalID)
    }
}
