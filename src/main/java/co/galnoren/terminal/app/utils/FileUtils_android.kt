package co.galnoren.terminal.app.utils

import java.io.File

// Implementation for Android (androidMain)
fun getPlatformTempFilePath(fileName: String): String {
    // Get the system's temporary directory path
    val tempDir = System.getProperty("java.io.tmpdir")
    // Return the full path for the given file name
    return File(tempDir, fileName).absolutePath
}
