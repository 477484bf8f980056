/*
 * Passes each value downstream only when it is a non-empty list, dropping empty batches; values
 * are cast unchecked to List.
 */
package co.galnoren.terminal.h2h

import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyBatchCollector<in T> constructor(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        if ((value as List<*>).isNotEmpty()) {
            collector.emit(value)
        }
    }
}
