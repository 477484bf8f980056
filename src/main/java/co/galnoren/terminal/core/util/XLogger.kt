/*
 * Wraps a Kermit logger held in a companion object that writes to the console and, once logToFile
 * has been called, to rolling log files as well. Each change of level or writer rebuilds the
 * Logger, so a reference taken earlier keeps the old settings. Errors logged with a throwable are
 * also sent to Sentry.
 */
package co.galnoren.terminal.core.util

import co.touchlab.kermit.CommonWriter
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.io.RollingFileLogWriter
import co.touchlab.kermit.io.RollingFileLogWriterConfig
import co.touchlab.kermit.loggerConfigInit
import io.sentry.kotlin.multiplatform.Sentry
import kotlinx.io.files.Path

class XLogger {
    companion object {

        const val LOG_FILE_NAME: String = "xen-log"
        private const val TAG = "GalnorenTerminalGateway"
        var fileWriter: RollingFileLogWriter? = null
        internal var level: LogLevel = LogLevel.OFF

        var log: Logger = Logger.withTag(TAG)

        init {
            // Builds the first console-only logger at OFF, so only assert-level messages appear
            // until setLogLevel is called.
            setLogLevel(level)
        }

        fun logToFile(path: Path, onLog: (severity: Severity, message: String, tag: String, throwable: Throwable?) -> Unit = {_, _, _, _ ->}) {
            // Rolls over at 5 MB, keeping up to 20 files
            fileWriter = CustomRollingFileLogWriter(config = RollingFileLogWriterConfig(
                LOG_FILE_NAME,
                path,
                5L * 1024L * 1024L,
                20,
                false,
                true
            ), onLog = onLog)

            // The logger is rebuilt because the existing one was created without the file writer;
            // the current level is kept.
            setLogLevel(level)
        }

        fun setLogLevel(level: LogLevel) {
            XLogger.level = level
            val severity = XLogger.level.toLevel()
            // listOfNotNull leaves out the file writer when logToFile has not run.
            val writers = listOfNotNull<LogWriter>(CommonWriter(), fileWriter).toTypedArray()
            val config = loggerConfigInit(*writers, minSeverity = severity)
            log = Logger(config, TAG)
        }

        fun info(message: String) {
            log.i(tag = TAG) { message }
        }

        /**
         * The block runs before any severity check, even when INFO is filtered out.
         */
        fun info(block: () -> String) {
            info(block())
        }

        fun debug(message: String) {
            log.d(tag = TAG) { message }
        }

        internal fun debug(block: () -> String) {
            debug(block())
        }

        internal fun verbose(message: String) {
            log.v(tag = TAG) { message }
        }

        fun error(message: String) {
            log.e(tag = TAG) { message }
        }

        fun error(message: String, e: Throwable) {
            log.e(e, TAG) { message }
            Sentry.captureException(e)
        }

        fun error(e: Exception) {
            val message = e.message ?: ""
            log.e(e, TAG) { message }
            Sentry.captureException(e)
        }
    }
}
