/*
 * Shows an update prompt for the newest app version and carries out the update once the user
 * confirms. Three states are remembered inside the showUpdateDialog branch: whether the
 * confirmation alert is up, the chosen download URL and an install-progress flow. UpdateDialog
 * stores the URL and raises the alert. The alert's confirm button launches a coroutine that passes
 * the URL and the progress flow to the handler, while UpdateDialog reads the same flow to show
 * progress.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import co.galnoren.terminal.app.util.BinaryDownloadHandlerInterface
import co.galnoren.terminal.app.util.InstallState
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.confirm_update_message
import co.galnoren.terminal.gatewayapp.generated.resources.confirm_update_title
import co.galnoren.terminal.gatewayapp.generated.resources.update_now
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * This widget shows UpdateDialog for the latest version of the app while [showUpdateDialog] is true.
 * Picking a download URL asks the user for confirmation, then [handler] downloads the apk;
 * if the handler does not take care of it, the URL is opened instead and the widget is closed.
 */
@Composable
fun CheckVersion(
    showUpdateDialog: MutableState<Boolean>,
    latestVersionState: LatestVersion?,
    handler: BinaryDownloadHandlerInterface
) {
    // Opens the download URL when the handler cannot process it
    val uriHandler = LocalUriHandler.current
    // Remembered outside the branch below, so a launched update keeps running after the dialog is
    // hidden and is cancelled only when CheckVersion leaves the composition.
    val scope = rememberCoroutineScope()
    if (showUpdateDialog.value) {
        // These states are remembered inside the branch, so hiding the dialog discards them;
        // reopening starts with no alert, a null URL and Idle progress.
        val showConfirmDialog = remember { mutableStateOf(false) }
        // Shared by the handler, which may publish progress into it, and by UpdateDialog, which
        // observes it.
        val installProgress = remember { MutableStateFlow<InstallState>(InstallState.Idle) }
        val downloadUrlToUpdate = remember { mutableStateOf<String?>(null) }

        // The launched coroutine takes the URL from downloadUrlToUpdate at the moment it runs.
        val startUpdateProcess: (String?) -> Job = {
            scope.launch {
                XLogger.debug("downloadUrlToUpdate: ${downloadUrlToUpdate.value}")
                // A null URL ends the job with nothing downloaded or opened and the dialog left as
                // it is.
                val downloadUrl = downloadUrlToUpdate.value ?: return@launch

                val isUpdateHandledInternally = handler.downloadUrlHandler(downloadUrl, installProgress)

                if (!isUpdateHandledInternally) {
                    uriHandler.openUri(downloadUrl)
                    // The dialog closes only on the external path; when the handler returns true
                    // it stays open so UpdateDialog can keep showing installProgress.
                    showUpdateDialog.value = false
                }
            }
        }

        // Without version data nothing is shown, even while showUpdateDialog is true.
        if (latestVersionState != null) {
            if (showConfirmDialog.value) {
                AlertDialog(
                    onDismissRequest = { showConfirmDialog.value = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                showConfirmDialog.value = false
                                startUpdateProcess(downloadUrlToUpdate.value)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                            content = { Text(stringResource(Res.string.update_now)) })
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showConfirmDialog.value = false },
                            content = { Text(stringResource(Res.string.cancel)) })
                    },
                    title = { Text(stringResource(Res.string.confirm_update_title)) },
                    text = { Text(stringResource(Res.string.confirm_update_message)) }
                )
            }

            // onUpdate raises the alert and stores the URL in the same event, so the URL is
            // already set when the alert's confirm button is clicked.
            UpdateDialog(
                latestVersion = latestVersionState,
                installStateFlow = installProgress,
                onDismiss = { showUpdateDialog.value = false },
                onUpdate = {
                    showConfirmDialog.value = true
                    downloadUrlToUpdate.value = it
                }
            )
        }
    }
}
