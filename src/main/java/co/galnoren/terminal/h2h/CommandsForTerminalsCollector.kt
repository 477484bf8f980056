/*
 * Forwards each emitted value downstream after keeping only commands whose terminalId is in tids;
 * values are cast unchecked to List<Command>, and an emptied list is still emitted.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.response.Command
import kotlinx.coroutines.flow.FlowCollector

internal class CommandsForTerminalsCollector<in T> constructor(
    private val collector: FlowCollector<List<Command>>,
    private val tids: List<String>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit((value as List<Command>).filter { tids.contains(it.terminalId) })
    }
}
