package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.core.util.xenJson

internal fun <T> decodeSettings(
    json: String,
    state: MutableState<T>,
    transform: (SettingsConfig) -> T,
    onValueChange: (SettingsConfig) -> Unit,
) {
    // Unparseable stored settings fall back to the defaults of an empty object
    val settings = try {
        xenJson.decodeFromString<SettingsConfig>(json)
    } catch (e: Exception) {
        xenJson.decodeFromString<SettingsConfig>("{}")
    }

    // The state is stored before onValueChange runs, so the callback can read the new value.
    state.value = transform(settings)
    onValueChange(settings)
}
