package co.galnoren.terminal.app.widget

import kotlinx.coroutines.flow.FlowCollector

// Forwards only pairs whose first element is not null.
class DeviceErrorFilterCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must be a Pair; any other value fails this cast with ClassCastException.
        if ((value as Pair<*, *>).first != null) {
            collector.emit(value)
        }
    }
}
