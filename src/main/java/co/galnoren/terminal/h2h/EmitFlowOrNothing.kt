package co.galnoren.terminal.h2h

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class EmitFlowOrNothing {
    // A missing upstream flow is replaced by an empty flow of pairs
    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Flow<Any?>?) {
        // Suspends until the flow completes; a null value emits nothing and returns at once.
        collector.emitAll(value ?: flowOf<Pair<*, *>>())
    }
}
