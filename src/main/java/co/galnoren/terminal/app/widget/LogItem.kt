/*
 * Renders a single LogEntry as a row with a fixed layout for the log list.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.data.LogEntry

/**
 * One log line in the same columns as the log screen's header: timestamp, level in its colour,
 * then the message.
 */
@Composable
fun LogItem(log: LogEntry) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // Fixed widths of 100 dp and 80 dp keep the timestamp and level columns aligned from row
        // to row, whatever the length of their text.
        Text(
            text = log.formattedTimestamp,
            modifier = Modifier.width(100.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = log.level.name,
            modifier = Modifier.width(80.dp),
            color = log.level.color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the message all the width left after the fixed columns and spacers, so
        // long messages wrap instead of widening the row.
        Text(
            text = log.message,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
