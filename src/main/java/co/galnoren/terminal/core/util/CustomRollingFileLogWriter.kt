/*
 * Extends Kermit's rolling file writer so each log entry is written to the rolling files and then
 * handed to onLog.
 */
package co.galnoren.terminal.core.util

import co.touchlab.kermit.Severity
import co.touchlab.kermit.io.RollingFileLogWriter
import co.touchlab.kermit.io.RollingFileLogWriterConfig

internal class CustomRollingFileLogWriter(
    config: RollingFileLogWriterConfig,
    val onLog: (Severity, String, String, Throwable?) -> Unit,
) : RollingFileLogWriter(config) {

    override fun log(
        severity: Severity,
        message: String,
        tag: String,
        throwable: Throwable?
    ) {
        super.log(severity, message, tag, throwable)
        // Runs after the file write; an exception thrown here reaches the logging caller.
        onLog(severity, message, tag, throwable)
    }
}
