/*
 * Adapts a per-entry content type function to the index-based form lazy lists take, reading
 * entries from the list.
 */
package co.galnoren.terminal.app

import co.galnoren.terminal.app.data.LogEntry

class LogScreenItemContentType(
    private val contentType: (LogEntry) -> Any?,
    private val items: List<LogEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
