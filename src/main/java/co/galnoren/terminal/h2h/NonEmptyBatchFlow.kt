/*
 * Wraps a command-list flow so collectors never receive empty batches, routing each upstream
 * emission through NonEmptyBatchCollector on every collect call.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.response.Command
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyBatchFlow(private val flow: Flow<List<Command>>) : Flow<List<Command>> {

    override suspend fun collect(collector: FlowCollector<List<Command>>) {
        flow.collect(NonEmptyBatchCollector(collector))
    }
}
