/*
 * Keeps a log state in step with a flow of raw lines, parsing each emitted list with the settings.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.LogEntry
import co.galnoren.terminal.app.data.SettingsConfigManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectLogs(
    flow: Flow<List<String>>,
    configState: SettingsConfigManager,
    logs: MutableState<List<LogEntry>>,
) {
    // collectLatest drops an unfinished parse when newer lines arrive, so only the latest list is
    // stored.
    flow.collectLatest { lines ->
        logs.value = parseLogs(configState, lines)
    }
}
