/*
 * Maps the chosen Theme to a color scheme and wraps content in MaterialTheme. Reading
 * ThemeManager.theme here makes any change to it recompose the tree.
 */
package co.galnoren.terminal.app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

enum class Theme {
    SYSTEM,
    LIGHT,
    DARK
}

@Composable
fun GalnorenTerminalTheme(
    content: @Composable () -> Unit
) {
    val theme = ThemeManager.theme

    // A null theme, which is the state before one is set, takes the else branch and follows the
    // system setting, the same as SYSTEM.
    val darkTheme = when (theme) {
        Theme.LIGHT -> false
        Theme.DARK -> true
        else -> isSystemInDarkTheme()
    }

    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content,
    )
}
