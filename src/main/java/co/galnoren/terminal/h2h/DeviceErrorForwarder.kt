/*
 * Unpacks a device and error pair and passes both parts separately to onResult.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

class DeviceErrorForwarder(private val onResult: (TerminalDevice, ErrorData) -> Unit) {
    operator fun invoke(data: Pair<TerminalDevice, ErrorData>) {
        onResult(data.first, data.second)
    }
}
