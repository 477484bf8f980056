package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.utils.FileUtils

internal suspend fun exportLogsWithSpinner(
    scaffoldProvider: ScaffoldProvider,
    streamFileToPlatformPathFun: suspend (
        sourceFilePath: String,
        destinationPath: String,
    ) -> Unit,
    isExportingDelegate: MutableState<Boolean>,
) {
    isExportingDelegate.value = true
    // The finally resets the flag even when export throws or is cancelled, so the spinner never
    // stays on.
    try {
        FileUtils.exportLogs(
            scaffoldProvider,
            streamFileToPlatformPathFun,
        )
    } finally {
        isExportingDelegate.value = false
    }
}
