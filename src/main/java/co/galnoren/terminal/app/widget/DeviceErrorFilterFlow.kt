package co.galnoren.terminal.app.widget

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceErrorFilterFlow(private val upstream: Flow<Pair<TerminalDevice, ErrorData>>) :
    Flow<Pair<TerminalDevice, ErrorData>> {
    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice, ErrorData>>) {
        // Each collect call collects upstream anew, passing on only pairs whose first element is
        // not null.
        upstream.collect(DeviceErrorFilterCollector(collector))
    }
}
