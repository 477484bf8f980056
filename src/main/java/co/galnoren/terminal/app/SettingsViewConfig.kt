package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.utils.FileUtils

/**
 * A loaded file replaces the shared config state.
 */
internal suspend fun runImportConfig(
    scaffoldProvider: ScaffoldProvider,
    configState: MutableState<SettingsConfig?>,
) {
    FileUtils.importConfig(scaffoldProvider, configState)
}

/**
 * Nothing is written before the config has loaded.
 */
internal suspend fun runExportConfig(
    scaffoldProvider: ScaffoldProvider,
    configState: MutableState<SettingsConfig?>,
) {
    configState.value?.let { FileUtils.exportConfig(scaffoldProvider, it) }
}
