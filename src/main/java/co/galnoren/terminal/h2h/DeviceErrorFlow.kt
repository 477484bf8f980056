/*
 * Wraps an ErrorData flow so that collecting it yields each error paired with the given device,
 * through DeviceErrorCollector.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceErrorFlow(
    private val upstream: Flow<ErrorData>,
    private val device: TerminalDevice
) : Flow<Pair<TerminalDevice, ErrorData>> {
    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice, ErrorData>>) {
        // Each collect call collects upstream again through a new wrapping collector.
        upstream.collect(DeviceErrorCollector(collector, device))
    }
}
