/*
 * Serializable terminal record with mutable identity and an active flag, whose internal updaters
 * write connection state, error and priority into fields inherited from the base device.
 */
package co.galnoren.terminal.gateway.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing active field takes its default of true.
 */
@Serializable
data class TerminalDevice(
    override var id: String,
    override var ipAddress: String,
    var active: Boolean = true,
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
