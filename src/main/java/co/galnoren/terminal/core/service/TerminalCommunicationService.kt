package co.galnoren.terminal.core.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonElement

abstract class TerminalCommunicationService {
    internal val stateFlow = MutableStateFlow(ConnectionState.UNKNOWN)

    /**
     * One Mutex per terminal ID, created on first connect and removed once no connect holds or
     * waits for it.
     */
    val mutexes = mutableMapOf<String, Mutex>()

    protected abstract suspend fun connect(device: TerminalDevice, port: Int, payload: Map<String, JsonElement>?): Result<JsonElement>

    protected fun clearMutex(terminalID: String, payload: Any?) {
        XLogger.debug("[clearMutex] $terminalID")
        // Unlocking a Mutex that is not locked throws, so check first; the payload must be the
        // same owner given to lock.
        if (mutexes[terminalID]?.isLocked == true) {
            mutexes[terminalID]?.unlock(payload)
        }
        // Unlocking hands the mutex straight to a waiting connect, which keeps it locked, so it
        // stays in the map while one waits
        if (mutexes[terminalID]?.isLocked == false) mutexes.remove(terminalID)
    }

    open fun close(terminalID: String) {
        // The base version ignores terminalID and only marks the shared state DISCONNECTED.
        stateFlow.value = ConnectionState.DISCONNECTED
    }

    open fun close(device: TerminalDevice) = close(device.id)

    /**
     * Keeps the device's own state and the shared stateFlow in step.
     */
    protected fun updateState(device: TerminalDevice, state: ConnectionState) {
        device.updateState(state)
        stateFlow.value = state
    }

    protected fun updatePriority(device: TerminalDevice, priority: Int) {
        device.updatePriority(priority)
    }

    // Serializes connections per terminal ID; the mutex is released and dropped afterwards.
    open suspend fun connectWithMutex(device: TerminalDevice, port: Int, payload: Map<String, JsonElement>?): Result<JsonElement> {
        val terminalID = device.id
        if (!mutexes.containsKey(terminalID)) {
            mutexes[terminalID] = Mutex()
        }
        // The payload map is the lock owner; clearMutex unlocks with the same object.
        mutexes[terminalID]?.lock(payload)
        val result = try {
            connect(device, port, payload)
        } catch (e: Exception) {
            // Release on any exception, cancellation included, or later connects to this terminal
            // would wait forever.
            clearMutex(terminalID, payload)
            throw e
        }
        clearMutex(terminalID, payload)
        return result
    }
}
