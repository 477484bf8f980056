/*
 * Runs the log export while a flag is held true, so UI observing the flag can show a spinner for
 * as long as the export lasts.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.utils.FileUtils

internal suspend fun exportLogsWithSpinner(
    scaffoldProvider: ScaffoldProvider,
    streamFileToPlatformPath: suspend (
        sourceFilePath: String,
        destinationPath: String,
    ) -> Unit,
    isExporting: MutableState<Boolean>,
) {
    isExporting.value = true
    try {
        FileUtils.exportLogs(
            scaffoldProvider,
            streamFileToPlatformPath,
        )
    } finally {
        isExporting.value = false
    }
}
