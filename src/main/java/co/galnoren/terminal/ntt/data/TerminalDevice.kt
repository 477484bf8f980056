package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData

/**
 * Identity fields are read-only. State, error and priority change only through the updaters
 * inherited from BaseTerminalDevice.
 */
data class TerminalDevice(
    override val id: String,
    override val ipAddress: String,
) : BaseTerminalDevice() {
}
