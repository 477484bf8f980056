/*
 * Wraps a SnackbarHostState so callers can show a snackbar and run a callback only when its action
 * is pressed.
 */
package co.galnoren.terminal.app.provider

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

class ScaffoldProvider(val state: SnackbarHostState = SnackbarHostState()) {

    suspend fun showSnackbar(
        message: String,
        actionLabel: String? = null,
        duration: SnackbarDuration = SnackbarDuration.Short,
        actionListener: (() -> Unit)? = null
    ) {
        // Suspends until the snackbar is dismissed or its action is tapped. A dismissal runs
        // nothing, and a null listener is skipped.
        when (state.showSnackbar(message, actionLabel, duration = duration)) {
            SnackbarResult.ActionPerformed -> {
                actionListener?.invoke()
            }

            else -> {
                //no-op
            }
        }
    }

}
