/*
 * Gives Compose code a callback that initializes TerminalApp with the current Android context, a
 * key and a mode.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode

@Composable
fun initializeApiKey(): (String, TerminalMode) -> Unit {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse one lambda until the context changes.
    return remember(context) {
        { apiKey, mode ->
            TerminalApp.initialize(
                context = context,
                clientKey = apiKey,
                mode = mode
            )
        }
    }
}
