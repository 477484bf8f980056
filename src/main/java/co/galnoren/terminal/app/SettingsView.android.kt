/*
 * Provides the Android settings row for the draw-over-other-apps permission. It ties a remembered
 * state flag, a lifecycle resume hook and the system settings intent together. isGranted drives
 * both the switch and what a tap does. showDialog gates a dialog whose texts come from
 * SystemOverlayDialogTexts.
 */
package co.galnoren.terminal.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import co.galnoren.terminal.app.widget.SettingsItem
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.use_system_overlay
import co.galnoren.terminal.gatewayapp.generated.resources.use_system_overlay_subtitle
import org.jetbrains.compose.resources.stringResource

/**
 * Shows whether the app may draw over other apps, which the pending-transaction overlay needs.
 * Without the permission a tap explains why and offers the system settings page; with it a tap
 * opens that page directly, where it can be turned off. The state is read again on every resume.
 */
@Composable
fun SystemOverlaySettingsItem() {
    val context = LocalContext.current
    // The flag starts from the real permission, so the first frame is already correct. remember
    // keeps it across recompositions.
    var isGranted by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    var showDialog by remember { mutableStateOf(false) }

    // The permission is changed on another screen. Coming back from it resumes this one, which
    // refreshes the flag. The effect is keyed on context, so it restarts if the context changes.
    LifecycleResumeEffect(context) {
        isGranted = Settings.canDrawOverlays(context)
        // Nothing needs undoing on pause. The block must still end with onPauseOrDispose, so that
        // call is left empty.
        onPauseOrDispose { }
    }

    // NEW_TASK lets startActivity work even when the context is not an activity. The package URI
    // opens the page for this app instead of a list of apps.
    val openSettings = {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
    val onClick = { if (isGranted) openSettings() else showDialog = true }

    if (showDialog) {
        // Both buttons clear showDialog, and confirm clears it before opening settings, so no
        // dialog is left behind on return.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDialog = false
                        openSettings()
                    },
                    content = SystemOverlayDialogTexts.confirmButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDialog = false },
                    content = SystemOverlayDialogTexts.cancelButtonText
                )
            },
            title = SystemOverlayDialogTexts.dialogTitle,
            text = SystemOverlayDialogTexts.dialogDesc,
        )
    }

    SettingsItem(
        icon = Icons.Default.Layers,
        title = stringResource(Res.string.use_system_overlay),
        subtitle = stringResource(Res.string.use_system_overlay_subtitle),
        onClick = onClick
    ) {
        // The switch never sets isGranted itself. Toggling it runs the same onClick as the row,
        // and only the resume check changes the flag.
        Switch(checked = isGranted, onCheckedChange = { onClick() })
    }
}
