package co.galnoren.terminal.app

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.tooling.preview.Preview
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.util.BinaryDownloadHandlerInterface
import co.galnoren.terminal.app.util.InstallState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Preview-only handler: it always returns false and never writes to the state flow, so rendering
 * the preview starts no download.
 */
@Preview
@Composable
fun AppAndroidPreview() {
    GalnorenTerminalGateway(
        object : BinaryDownloadHandlerInterface {
            override suspend fun downloadUrlHandler(url: String, stateFlow: MutableStateFlow<InstallState>): Boolean {
                return false
            }
        }
    )
}

/**
 * The dialog is visible only while the launcher state holds a launcher. Allow, Deny and dismiss
 * all clear it, which hides the dialog on the next recomposition.
 */
@Composable
fun SimpleAlertDialogExample(
    provider: ScaffoldProvider,
    requestPermissionLauncherState: MutableState<ActivityResultLauncher<String>?>
): Unit =
    rememberCoroutineScope().let { scope ->
        // The dialog is shown only while a permission launcher is pending
        if (requestPermissionLauncherState.value != null) {
            // Allow reads the launcher before clearing the state. Clearing it first would turn the
            // launch into a no-op.
            AlertDialog(
                onDismissRequest = {
                    requestPermissionLauncherState.value = null
                    scope.launch {
                        // The snackbar runs in a coroutine because the dismiss and click callbacks
                        // are plain lambdas and cannot suspend.
                        provider.showSnackbar("Notification permission request cancelled.")
                    }
                },
                icon = { Icon(Icons.Filled.Info, contentDescription = "Notification Info") },
                title = { Text("Notification Permission") },
                text = { Text("To keep you updated, this app can send you notifications. Please grant permission.") },
                confirmButton = {
                    Button(onClick = {
                        requestPermissionLauncherState.value?.launch(Manifest.permission.POST_NOTIFICATIONS)
                        requestPermissionLauncherState.value = null
                    }) { Text("Allow") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        requestPermissionLauncherState.value = null
                        scope.launch {
                            provider.showSnackbar("Notifications declined for now.")
                        }
                    }) { Text("Deny") }
                }
            )
        }
    }
