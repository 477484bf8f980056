package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData

/**
 * Identity fields are read-only. State, error and priority change only through the internal
 * updaters below.
 */
data class TerminalDevice(
    override val id: String,
    override val ipAddress: String,
) : BaseTerminalDevice() {
    internal fun updateState(state: ConnectionState) {
        stateFlow.value = state
    }

    internal fun updateError(state: ErrorData) {
        errorFlow.value = state
    }

    internal fun updatePriority(state: Int) {
        priority = state
    }
}
