/*
 * Tags each ErrorData emitted into it with one fixed TerminalDevice and re-emits the pair to the
 * wrapped collector.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.FlowCollector

class DeviceErrorCollector(
    private val collector: FlowCollector<Pair<TerminalDevice, ErrorData>>,
    private val device: TerminalDevice
) : FlowCollector<ErrorData> {
    /**
     * Errors keep their arrival order, and every pair carries the same device.
     */
    override suspend fun emit(value: ErrorData) {
        collector.emit(Pair(device, value))
    }
}
