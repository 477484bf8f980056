package co.galnoren.terminal.app.data

import kotlinx.io.files.Path
import okio.FileSystem
import okio.Path.Companion.toPath

const val loggerPath = "galnoren/log"

/**
 * Creation failures are only printed; the path ending in galnoren/log is returned either way.
 */
fun createAppDirectories(pathString: String): Path  {
    val dirPath = pathString.toPath().resolve(loggerPath)

    try {
        FileSystem.SYSTEM.createDirectories(dirPath)
        println("Successfully created directories at: $dirPath")
    } catch (e: Exception) {
        println("Failed to create directories: ${e.message}")
    }
    return Path(dirPath.toString())
}
