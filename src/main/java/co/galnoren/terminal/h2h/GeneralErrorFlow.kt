/*
 * Wraps an ErrorData flow so each collected error arrives paired with a null device, the same pair
 * shape DeviceErrorFlow emits.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GeneralErrorFlow(
    private val upstream: Flow<ErrorData>
) : Flow<Pair<TerminalDevice?, ErrorData>> {
    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice?, ErrorData>>) {
        // Each collect call collects upstream again through a new collector.
        upstream.collect(GeneralErrorCollector(collector))
    }
}
