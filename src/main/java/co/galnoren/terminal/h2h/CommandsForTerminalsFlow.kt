/*
 * Wraps an upstream command-list flow so that each collector receives only commands for the given
 * terminal ids, by collecting upstream through CommandsForTerminalsCollector on every collect
 * call.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.response.Command
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CommandsForTerminalsFlow(
    private val flow: Flow<List<Command>>,
    private val tids: List<String>
) : Flow<List<Command>> {

    override suspend fun collect(collector: FlowCollector<List<Command>>) {
        flow.collect(CommandsForTerminalsCollector(collector, tids))
    }
}
