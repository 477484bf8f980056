/*
 * Shows a modal dialog that reports the result of an update check and then follows the download
 * and install of the new build. Each recomposition reads two inputs: the server's LatestVersion,
 * whose status is up to date, update available or forced, and the current InstallState. For the
 * icon, title and body, the install state takes priority over the status. Pressing Update or Retry
 * passes the download URL to onUpdate. The caller is expected to move the flow through Downloading
 * and Installing, which this dialog only observes. While the status is FORCE_UPDATE, no control or
 * outside tap is wired to onDismiss.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.util.InstallState
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.downloading_update_message
import co.galnoren.terminal.gatewayapp.generated.resources.downloading_update_title
import co.galnoren.terminal.gatewayapp.generated.resources.force_update_title
import co.galnoren.terminal.gatewayapp.generated.resources.installing_update_message
import co.galnoren.terminal.gatewayapp.generated.resources.installing_update_title
import co.galnoren.terminal.gatewayapp.generated.resources.later
import co.galnoren.terminal.gatewayapp.generated.resources.close
import co.galnoren.terminal.gatewayapp.generated.resources.release_notes
import co.galnoren.terminal.gatewayapp.generated.resources.retry
import co.galnoren.terminal.gatewayapp.generated.resources.up_to_date_message
import co.galnoren.terminal.gatewayapp.generated.resources.up_to_date_title
import co.galnoren.terminal.gatewayapp.generated.resources.update_available_message
import co.galnoren.terminal.gatewayapp.generated.resources.update_available_title
import co.galnoren.terminal.gatewayapp.generated.resources.update_failed_message
import co.galnoren.terminal.gatewayapp.generated.resources.update_failed_title
import co.galnoren.terminal.gatewayapp.generated.resources.update
import com.mikepenz.markdown.m3.Markdown
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.stringResource

/**
 * The flow is typed as MutableStateFlow but is only read here. collectAsState subscribes to it, so
 * every state change re-runs this composable with the new value.
 */
@Composable
fun UpdateDialog(
    latestVersion: LatestVersion,
    installStateFlow: MutableStateFlow<InstallState>,
    onDismiss: () -> Unit,
    onUpdate: (url: String?) -> Unit,
) {
    // Reading the value once at the top makes every slot below (buttons, icon, title, text) branch
    // on the same snapshot of the install state.
    val installState = installStateFlow.collectAsState().value
    // A forced status both blocks outside dismissal and hides Later, whatever the install state
    // is.
    val isForceUpdate = latestVersion.status == VersionStatus.FORCE_UPDATE
    // Downloading is checked with is because it is a class carrying a progress value. Installing
    // is compared by equality as a single object.
    val isTransient =
        installState is InstallState.Downloading || installState == InstallState.Installing
    // Decides whether Later can appear. For example, status UPDATE_AVAILABLE with state Failed
    // gives false, so after a failure only Retry is offered. Tapping outside can still close the
    // dialog, because onDismissRequest checks only the force and transient flags.
    val isDismissable = !isTransient && !isForceUpdate && installState !is InstallState.Failed
    AlertDialog(
        // Forced updates and running installs cannot be dismissed from outside the dialog
        onDismissRequest = if (isForceUpdate || isTransient) remember { {} } else onDismiss,
        confirmButton = {
            when (installState) {
                is InstallState.Failed ->
                    when (latestVersion.status) {
                        // After a failure with nothing to install, closing is the only action
                        // offered.
                        VersionStatus.UP_TO_DATE -> {
                            Button(onClick = onDismiss) {
                                Text(text = stringResource(Res.string.close))
                            }
                        }

                        // Retry sends the same downloadUrl again. That value is nullable and is
                        // passed to onUpdate as is.
                        VersionStatus.UPDATE_AVAILABLE, VersionStatus.FORCE_UPDATE -> {
                            Button(
                                onClick = { onUpdate(latestVersion.downloadUrl) },
                                enabled = !isTransient,
                            ) {
                                Text(text = stringResource(Res.string.retry))
                            }
                        }
                    }

                // In Idle the confirm button follows the status: Close when current, Update
                // otherwise. Downloading and Installing fall to the else branch and show no
                // confirm button, so a running update cannot be started a second time from here.
                InstallState.Idle ->
                    when (latestVersion.status) {
                        VersionStatus.UP_TO_DATE -> {
                            Button(onClick = onDismiss) {
                                Text(text = stringResource(Res.string.close))
                            }
                        }

                        VersionStatus.UPDATE_AVAILABLE, VersionStatus.FORCE_UPDATE -> {
                            Button(
                                onClick = { onUpdate(latestVersion.downloadUrl) },
                                enabled = !isTransient,
                            ) {
                                Text(text = stringResource(Res.string.update))
                            }
                        }
                    }

                else -> Unit
            }
        },
        modifier = Modifier.padding(16.dp),
        dismissButton = {
            if (isDismissable) {
                // Only UPDATE_AVAILABLE offers "Later". A forced update has no dismiss button, and
                // UP_TO_DATE uses the OK confirm button instead.
                when (latestVersion.status) {
                    // This can only be reached in Idle, because isDismissable is false in Failed,
                    // Downloading and Installing.
                    VersionStatus.UPDATE_AVAILABLE ->
                        TextButton(
                            onClick = onDismiss,
                            enabled = !isTransient,
                        ) {
                            Text(text = stringResource(Res.string.later))
                        }

                    else -> Unit
                }
            }
        },
        icon = {
            when {
                // The branches are ordered so install state wins over version status. A failed
                // forced update therefore shows the error icon, not the warning one.
                installState is InstallState.Failed ->
                    Icon(
                        imageVector = Icons.Default.Error,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                    )

                installState is InstallState.Downloading ->
                    Icon(
                        imageVector = Icons.Default.CloudDownload,
                        contentDescription = null,
                    )

                installState == InstallState.Installing ->
                    Icon(
                        imageVector = Icons.Default.Sync,
                        contentDescription = null,
                    )

                // Status icons apply only when none of the install-state checks above matched.
                latestVersion.status == VersionStatus.UP_TO_DATE ->
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )

                latestVersion.status == VersionStatus.UPDATE_AVAILABLE ->
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                    )

                latestVersion.status == VersionStatus.FORCE_UPDATE ->
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                    )
            }
        },
        title = {
            val title =
                when {
                    // The order matches the icon slot, so title and icon always describe the same
                    // state. For example, Downloading under FORCE_UPDATE shows the downloading
                    // title, not the forced one.
                    installState is InstallState.Failed -> stringResource(Res.string.update_failed_title)
                    installState is InstallState.Downloading -> stringResource(Res.string.downloading_update_title)
                    installState == InstallState.Installing -> stringResource(Res.string.installing_update_title)
                    latestVersion.status == VersionStatus.UP_TO_DATE -> stringResource(Res.string.up_to_date_title)
                    latestVersion.status == VersionStatus.UPDATE_AVAILABLE -> stringResource(Res.string.update_available_title)
                    latestVersion.status == VersionStatus.FORCE_UPDATE -> stringResource(Res.string.force_update_title)
                    else -> ""
                }
            Text(text = title, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Picks the body for each install state. As with the confirm button, Idle defers
                // to the version status.
                when (installState) {
                    is InstallState.Downloading -> {
                        Text(text = stringResource(Res.string.downloading_update_message))
                        Spacer(Modifier.height(16.dp))
                        // A progress of -1 means the total size is unknown
                        if (installState.progress == -1f) {
                            // The indeterminate bar animates continuously instead of showing a
                            // fraction, since no total is known.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        } else {
                            // The determinate bar treats progress as a fraction of the full width,
                            // so 0.42f fills 42% of it. drawStopIndicator gets an empty lambda, so
                            // no stop marker is drawn at the end of the track.
                            LinearProgressIndicator(
                                progress = { installState.progress },
                                modifier = Modifier.fillMaxWidth(),
                                drawStopIndicator = {},
                            )
                        }
                    }

                    // Installing reports no progress value, so it always uses the indeterminate
                    // bar.
                    InstallState.Installing -> {
                        Text(text = stringResource(Res.string.installing_update_message))
                        Spacer(Modifier.height(16.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }

                    is InstallState.Failed -> {
                        // The failure message carried by the state is inserted as the format
                        // argument of the localized template.
                        Text(text = stringResource(Res.string.update_failed_message, installState.message))
                    }

                    InstallState.Idle -> when (latestVersion.status) {
                        VersionStatus.UP_TO_DATE -> {
                            Text(text = stringResource(Res.string.up_to_date_message))
                        }

                        VersionStatus.UPDATE_AVAILABLE, VersionStatus.FORCE_UPDATE -> {
                            // If the server sends no version name, the literal "Unknown" is
                            // inserted instead. Forced and ordinary updates share this message;
                            // only the title and icon tell them apart.
                            Text(
                                text =
                                    stringResource(
                                        Res.string.update_available_message,
                                        latestVersion.latestVersion ?: "Unknown",
                                    ),
                            )
                            // Null, empty and whitespace-only notes all skip the header and the
                            // notes block.
                            if (!latestVersion.releaseNotes.isNullOrBlank()) {
                                Spacer(Modifier.height(16.dp))
                                Text(text = stringResource(Res.string.release_notes), fontWeight = FontWeight.Medium)
                                // The notes sit in a vertically scrolling box, so long release
                                // notes can be scrolled within the dialog's text area.
                                Box(
                                    modifier = Modifier.verticalScroll(rememberScrollState()),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The "N/A" fallback only satisfies the nullable type, since
                                    // the check above has already ruled out null.
                                    Markdown(latestVersion.releaseNotes ?: "N/A")
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
