/*
 * Moves settings and logs between the app and user-chosen files through FileKit dialogs, reporting
 * each outcome as a snackbar. Config export pretty-prints the SettingsConfig as JSON, and import
 * decodes it back and pushes the result into the caller's Compose state. Log export first zips the
 * log file's parent folder into a temporary file with KorIO. It then streams that zip to the path
 * the user picked, using a caller-supplied function, and deletes the temporary zip afterwards.
 */
package co.galnoren.terminal.app.utils

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.path
import io.github.vinceglb.filekit.readString
import io.github.vinceglb.filekit.writeString
import korlibs.io.file.std.createZipFromTreeTo
import korlibs.io.file.std.localVfs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable

/**
 * Implements zipping using KorIO, running on the IO dispatcher.
 */
suspend fun zipFolderWithKorIO(sourceFolderPath: String, zipFilePath: String): Boolean =
    withContext(Dispatchers.IO) { // Run I/O on background thread
        // Any exception during zipping is caught and turned into a false result, so callers check
        // the Boolean instead of catching.
        try {
            // Get VFS (Virtual File System) nodes.
            val sourceDir = localVfs(sourceFolderPath)
            val zipFile = localVfs(zipFilePath)

            // KorIO's extension function to create a ZIP from a directory tree
            // This handles directory walking and compression streaming.
            sourceDir.createZipFromTreeTo(zipFile)
            println("KorIO: Zipping successful to $zipFilePath")
            true
        } catch (e: Exception) {
            println("KorIO: Zipping failed with error: ${e.message}")
            e.printStackTrace()
            false
        }
    }

object FileUtils {

	suspend fun exportConfig(
		scaffoldProvider: ScaffoldProvider,
		config: SettingsConfig
	) {
		// A cancelled save dialog returns null, so nothing is written and no snackbar is shown.
		val fileSaver = FileKit.openFileSaver(
			suggestedName = "terminal-gateway-config",
			extension = "json",
		) ?: return

		val jsonString = prettyJson.encodeToString(config)
		fileSaver.writeString(jsonString)
		scaffoldProvider.showSnackbar("Configuration Exported")
	}

	suspend fun importConfig(
		scaffoldProvider: ScaffoldProvider,
		config: MutableState<SettingsConfig?>
	): SettingsConfig? {
		// Cancelling the picker returns null without touching config.
		val file = FileKit.openFilePicker(type = FileKitType.File("json")) ?: return null

		val json = file.readString()
		try {
			// The nullable serializer lets a JSON null decode to null, which then clears the
			// state. Malformed JSON throws and is reported instead, leaving config unchanged.
			val parsedConfig = xenJson.decodeFromString(SettingsConfig.serializer().nullable, json)
			config.value = parsedConfig
			scaffoldProvider.showSnackbar("Configuration Loaded")
			return parsedConfig
		} catch (e: Exception) {
			scaffoldProvider.showSnackbar("Invalid Configuration Format")
		}
		return null
	}

	suspend fun exportLogs(
		scaffoldProvider: ScaffoldProvider,
		streamFileToPlatformPath: suspend (sourceFilePath: String, destFilePath: String) -> Unit
	) {
		val temporaryZipPath = getPlatformTempFilePath("terminal-gateway-log-temp.zip")
		val vfs = localVfs(temporaryZipPath)
		try {
			// When the log path has no parent, an empty string is passed as the folder to zip.
			val logDir = LogFileManager.path.parent?.toString() ?: ""
			val isZipped = zipFolderWithKorIO(
				sourceFolderPath = logDir,
				zipFilePath = vfs.absolutePath
			)
			if (!isZipped) {
				scaffoldProvider.showSnackbar("Failed to zip log files internally.")
				return
			}

			// Open native Save Dialog and stream the temporary file to the selected physical path
			val fileSaver = FileKit.openFileSaver(
				suggestedName = "terminal-gateway-log",
				extension = "zip"
			)
			// A cancelled save dialog skips the copy silently, but the finally block still removes
			// the temporary zip.
			if (fileSaver != null) {
				val sourceFilePath = vfs.absolutePath
				val destFilePath = fileSaver.path
				streamFileToPlatformPath(sourceFilePath, destFilePath)
				scaffoldProvider.showSnackbar("Logs Exported")
			}
		} catch (e: Exception) {
			scaffoldProvider.showSnackbar("Export Failed: ${e.message}")
		} finally {
			vfs.delete()
		}
	}
}
