/*
 * Holds one log record: its instant, preformatted timestamp text, severity and message.
 */
package co.galnoren.terminal.app.data

import kotlin.time.Instant

data class LogEntry(
    val instant: Instant,
    val formattedTimestamp: String,
    val level: LogLevel,
    val message: String
)
