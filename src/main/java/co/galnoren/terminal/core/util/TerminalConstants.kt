package co.galnoren.terminal.core.util

/**
 * Central place to store constants for Galnoren software.
 */
object TerminalConstants {
    /**
     * Being const, it can be used in annotations and compile-time expressions.
     */
    const val SERVER_PORT = 8189
}
