package co.galnoren.terminal.app

/**
 * Sort order of the log list columns.
 */
enum class SortDirection {
    ASC, DESC
}
