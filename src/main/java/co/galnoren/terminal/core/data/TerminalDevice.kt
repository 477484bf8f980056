/*
 * Base model for a terminal reachable at an IP address, exposing its connection state and last
 * error as read-only StateFlows backed by module-internal mutable flows. Code inside the module
 * pushes changes through the update methods, subclasses supply the identity fields, and the
 * companion builds an anonymous instance from plain values.
 */
package co.galnoren.terminal.core.data

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class TerminalDevice {

    abstract val id: String
    abstract val ipAddress: String
    abstract val provider: String?
    var priority: Int = 0
        internal set

    internal val stateFlow = MutableStateFlow(ConnectionState.UNKNOWN)
    internal val errorFlow = MutableStateFlow<ErrorData?>(null)

    val state: StateFlow<ConnectionState> = stateFlow.asStateFlow()
    val error: StateFlow<ErrorData?> = errorFlow.asStateFlow()

    internal fun updateState(state: ConnectionState) {
        stateFlow.value = state
    }

    internal fun updateError(error: ErrorData?) {
        errorFlow.value = error
    }

    internal fun updatePriority(priority: Int) {
        this.priority = priority
    }

    /**
     * Only a launcher-wrapper provider whose app is present counts; in that case the device is
     * reset to DISCONNECTED with priority 0 as a side effect, otherwise state and priority stay
     * untouched.
     */
    fun isProviderAppAvailable(provider: TerminalOperation): Boolean {
        if (provider is TerminalAppLauncherWrapper && provider.isProviderAppAvailable()) {
            stateFlow.value = ConnectionState.DISCONNECTED
            priority = 0
            return true
        }
        return false
    }

    /**
     * Copies this device's current connection state onto another device; a null target is ignored.
     */
    protected fun updateState(terminalDevice: TerminalDevice?) {
        terminalDevice?.updateState(stateFlow.value)
    }

    companion object {
        fun create(id: String, ipAddress: String, provider: String): TerminalDevice {
            return object : TerminalDevice() {
                override val id: String = id
                override val ipAddress: String = ipAddress
                override val provider: String = provider
            }
        }

    }
}
