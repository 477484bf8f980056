// Replacement for kermit-io's rolling file writer (kermit-io is not served here), over the served
// kermit: writes <prefix>.log in the given folder, each line as kermit-io writes it (the UTC instant,
// then kermit's default format, "Info: message"), and, past rollOnSize bytes, rolls it to
// <prefix>-1.log … <prefix>-(maxLogFiles - 1).log, dropping the oldest.
package co.touchlab.kermit.io

import co.touchlab.kermit.DefaultFormatter
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Message
import co.touchlab.kermit.Severity
import co.touchlab.kermit.Tag
import java.io.File
import java.time.Instant
import kotlinx.io.files.Path

data class RollingFileLogWriterConfig(
    val logFileName: String,
    val logFilePath: Path,
    val rollOnSize: Long,
    val maxLogFiles: Int,
    val logTag: Boolean,
    val prependTimestamp: Boolean,
)

open class RollingFileLogWriter(private val config: RollingFileLogWriterConfig) : LogWriter() {
    private val folder = File(config.logFilePath.toString())

    private fun file(index: Int) =
        File(folder, if (index == 0) "${config.logFileName}.log" else "${config.logFileName}-$index.log")

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        val line = buildString {
            if (config.prependTimestamp) append(Instant.now()).append(' ')
            append(DefaultFormatter.formatMessage(severity, Tag(tag).takeIf { config.logTag }, Message(message))).append('\n')
            throwable?.let { append(it.stackTraceToString()).append('\n') }
        }
        synchronized(this) {
            folder.mkdirs()
            if (file(0).length() + line.length > config.rollOnSize) roll()
            file(0).appendText(line)
        }
    }

    private fun roll() {
        file(config.maxLogFiles - 1).delete()
        for (index in config.maxLogFiles - 2 downTo 0) {
            file(index).takeIf { it.exists() }?.renameTo(file(index + 1))
        }
    }
}
