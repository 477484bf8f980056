/*
 * Holds a terminal device's connection state, latest error and priority, with internal code
 * pushing updates through the update methods while callers observe read-only StateFlow views.
 * isProviderAppAvailable also resets state and priority as a side effect of its check.
 */
package co.galnoren.terminal.core.data

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Base class for terminal devices, exposing their connection state and error flows
 */
abstract class BaseTerminalDevice {
    var priority: Int = 0
        protected set

    /**
     * Starts as UNKNOWN until updateState or a successful isProviderAppAvailable replaces it.
     */
    protected val stateFlow: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.UNKNOWN)
    /**
     * Null means no current error; updateError(null) clears it.
     */
    protected val errorFlow: MutableStateFlow<ErrorData?> = MutableStateFlow(null)

    abstract val id: String

    abstract val ipAddress: String

    /**
     * StateFlow skips a value equal to the current one, so repeating the same state notifies no
     * collector.
     */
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
     * Resets the device to disconnected with priority 0 when the provider's app is available
     */
    fun isProviderAppAvailable(provider: TerminalOperation): Boolean {
        // Providers that do not implement TerminalAppLauncherWrapper always yield false and leave
        // state and priority untouched.
        if (provider is TerminalAppLauncherWrapper && provider.isProviderAppAvailable()) {
            stateFlow.value = ConnectionState.DISCONNECTED
            priority = 0
            return true
        }
        return false
    }
}
