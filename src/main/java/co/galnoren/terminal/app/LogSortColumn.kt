/*
 * Columns by which log entries can be sorted: timestamp, level or message.
 */
package co.galnoren.terminal.app

enum class LogSortColumn {
    TIMESTAMP, LEVEL, MESSAGE
}
