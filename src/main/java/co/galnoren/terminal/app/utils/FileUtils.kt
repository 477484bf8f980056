package co.galnoren.terminal.app.utils

import korlibs.io.file.std.createZipFromTreeTo
import korlibs.io.file.std.localVfs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implements zipping using KorIO, running on the IO dispatcher.
 */
suspend fun zipFolderWithKorIO(sourceFolderPath: String, zipFilePath: String): Boolean =
    withContext(Dispatchers.IO) { // Run I/O on background thread
        // Any exception, such as a missing source folder, is returned as false instead of thrown.
        try {
            // Get VFS (Virtual File System) nodes.
            val sourceDir = localVfs(sourceFolderPath)
            val zipFile = localVfs(zipFilePath)

            // KorIO's extension function to create a ZIP from a directory tree
            // This handles directory walking and compression streaming.
            sourceDir.createZipFromTreeTo(zipFile)
            // Outcome is only reported through stdout and the Boolean result.
            println("KorIO: Zipping successful to $zipFilePath")
            true
        } catch (e: Exception) {
            println("KorIO: Zipping failed with error: ${e.message}")
            e.printStackTrace()
            false
        }
    }
