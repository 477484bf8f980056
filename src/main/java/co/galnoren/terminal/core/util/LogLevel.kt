/*
 * Maps the library's log levels onto Kermit severities; OFF maps to Assert, the highest, so only
 * assert messages pass.
 */
package co.galnoren.terminal.core.util

import co.touchlab.kermit.Severity

enum class LogLevel(internal val level: Int) {
    OFF(-1),
    INFO(0),
    DEBUG(2),
    VERBOSE(3);

    fun toLevel(): Severity {
        return when (this) {
            OFF -> Severity.Assert
            INFO -> Severity.Info
            DEBUG -> Severity.Debug
            VERBOSE -> Severity.Verbose
        }
    }
}
