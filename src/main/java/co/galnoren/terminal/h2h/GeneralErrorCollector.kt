/*
 * Re-emits each ErrorData to the wrapped collector paired with a null device, since no terminal is
 * attached.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.FlowCollector

class GeneralErrorCollector(
    private val collector: FlowCollector<Pair<TerminalDevice?, ErrorData>>
) : FlowCollector<ErrorData> {
    override suspend fun emit(value: ErrorData) {
        collector.emit(Pair(null, value))
    }
}
