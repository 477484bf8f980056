/*
 * Communication service whose connect always fails as unsupported, yet which can still test
 * reachability by opening and closing a TCP connection to the device, publishing each step through
 * the shared connection state.
 */
package co.galnoren.terminal.core.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.util.TerminalConstants
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement

class UnsupportedCommunicationService : TerminalCommunicationService() {
    /**
     * Returns an UNSUPPORTED error without any network work, so connectWithMutex yields that error
     * for every device.
     */
    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
    ) = ErrorCode.UNSUPPORTED.toResult<JsonElement>()

    @Suppress("TooGenericExceptionCaught")
    internal suspend fun isPortOpen(device: TerminalDevice, port: Int): Boolean {
        val ipAddress = device.ipAddress
        updateState(device, ConnectionState.CONNECTING)
        return withContext(Dispatchers.IO) {
            // A fresh selector for each probe, closed in finally whether the connect succeeds,
            // times out or throws.
            val selectorManager = SelectorManager(Dispatchers.IO)
            try {
                // Gives up on the TCP connect after 3 seconds
                withTimeout(3_000) {
                    val socket = aSocket(selectorManager).tcp().connect(ipAddress, port)
                    // The state goes CONNECTED then DISCONNECTED at once, since the probe only
                    // proves the port accepts connections.
                    updateState(device, ConnectionState.CONNECTED)
                    socket.close()
                    updateState(device, ConnectionState.DISCONNECTED)
                    true
                }
            } catch (e: Exception) {
                updateState(device, ConnectionState.UNREACHABLE)
                false
            } finally {
                selectorManager.close()
            }
        }
    }

    suspend fun ping(device: TerminalDevice): Boolean {
        return isPortOpen(device, TerminalConstants.SERVER_PORT)
    }
}
