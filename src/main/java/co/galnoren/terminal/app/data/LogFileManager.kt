package co.galnoren.terminal.app.data

import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.io.files.Path
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

object LogFileManager {
    /**
     * Null while nobody listens, and readLogFile then returns empty without opening the file.
     */
    var stateFlow: MutableStateFlow<List<String>>? = null

    /**
     * Each call replaces the previous flow, so earlier collectors stop receiving lines.
     */
    fun startListenToLog(): MutableStateFlow<List<String>> {
        val flow = MutableStateFlow<List<String>>(emptyList())
        stateFlow = flow
        return flow
    }

    fun stopListenToLog() {
        stateFlow = null
    }

    /**
     * Reads all lines from the log file.
     *
     * @return A list of strings, where each string is a line from the file.
     * @throws IOException if an I/O error occurs while opening or reading the file.
     */
    fun readLogFile(): List<String> {
        val flow = stateFlow ?: return emptyList()
        val lines = mutableListOf<String>()
        // The log file sits directly inside the directory passed to setLogPath.
        val logPath = path.toString().toPath().resolve("xen-log.log")
        if (!FileSystem.SYSTEM.exists(logPath)) {
            XLogger.info("Log file not found.")
            return emptyList()
        }
        val source = FileSystem.SYSTEM.source(logPath)
        source.buffer().use { bufferedSource ->
            while (true) {
                val line = bufferedSource.readUtf8Line() ?: break
                lines.add(line)
            }
        }
        source.close()
        // The whole file is emitted each time; tryEmit on a state flow never suspends.
        flow.tryEmit(lines)
        return lines
    }

    var path: Path = Path("")

    fun setLogPath(logDirectory: Path) {
        path = logDirectory
        // The callback ignores its four arguments and rereads the entire file.
        XLogger.logToFile(path) { _, _, _, _ ->
            readLogFile()
        }
    }

    fun clearLogFile() {
        val logPath = path.toString().toPath()
    }
}
