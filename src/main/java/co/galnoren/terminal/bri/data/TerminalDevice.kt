/*
 * Holds a terminal's id and IP address for the base device type; only this module can construct
 * one.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData

data class TerminalDevice internal constructor(
    override val id: String,
    override val ipAddress: String,
) : BaseTerminalDevice() {
}
