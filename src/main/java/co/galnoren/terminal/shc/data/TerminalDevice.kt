/*
 * Terminal device identified by id and IP address, whose connection state, error and priority are
 * set only from inside this module.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData

public data class TerminalDevice internal constructor(
    override val id: String,
    override val ipAddress: String,
) : BaseTerminalDevice() {

    /**
     * Pushes the new state into the inherited flow, so its collectors see the change.
     */
    internal fun updateState(state: ConnectionState) {
        stateFlow.value = state
    }

    internal fun updateError(state: ErrorData?) {
        errorFlow.value = state
    }

    internal fun updatePriority(state: Int) {
        priority = state
    }
}
