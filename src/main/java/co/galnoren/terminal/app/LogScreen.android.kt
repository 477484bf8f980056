/*
 * Builds, during composition, a suspend function that copies a local file's bytes to a content URI
 * through the Android ContentResolver. The copy runs on the IO dispatcher, so callers can invoke
 * it from any coroutine.
 */
package co.galnoren.terminal.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun streamFileToPlatformPath(): suspend (sourceFilePath: String, destinationPath: String) -> Unit {
    val context = LocalContext.current
    // Remembered without keys, so the same lambda, and the context captured on first composition,
    // are reused across recompositions.
    return remember<suspend (String, String) -> Unit> {
        { sourceFilePath, destinationPath ->
            withContext(Dispatchers.IO) {
                val sourceFile = File(sourceFilePath)
                val uri = Uri.parse(destinationPath)
                // A null output stream from the resolver raises an exception, and use closes both
                // streams even when the copy fails.
                sourceFile.inputStream().use { inputStream ->
                    context.contentResolver.openOutputStream(uri)
                        ?.use { outputStream ->
                            inputStream.copyTo(outputStream)
                        } ?: throw Exception("Could not open Android ContentResolver stream")
                }
            }
        }
    }
}
