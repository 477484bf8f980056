package co.galnoren.terminal.app.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeManager {
    /**
     * Compose state: assigning a new theme recomposes GalnorenTerminalTheme.
     */
    var theme: Theme? by mutableStateOf(null)
}
