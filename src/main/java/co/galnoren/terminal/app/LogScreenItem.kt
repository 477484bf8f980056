/*
 * Renders the log entry at the given index as a lazy list item; the index must lie within items.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.galnoren.terminal.app.data.LogEntry
import co.galnoren.terminal.app.widget.LogItem

@Composable
fun LazyItemScope.LogScreenItem(items: List<LogEntry>, index: Int) {
    val item = items[index]
    LogItem(item)
}
