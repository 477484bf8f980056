/*
 * Turns a per-entry key function into an index-based key lookup over the given entry list.
 */
package co.galnoren.terminal.app

import co.galnoren.terminal.app.data.LogEntry

class LogScreenItemKey(
    private val key: (LogEntry) -> Any,
    private val items: List<LogEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
