/*
 * Runs the app's single activity: it installs the splash screen, initializes FileKit, registers
 * ForegroundService with TerminalH2H with auto-start turned off, and then renders the
 * GalnorenTerminalGateway UI. TerminalH2H passes a permission launcher back through a callback,
 * and the activity stores it in a Compose MutableState. On API 33 and above,
 * NotificationPermissionDialog watches that state, shows while it is non-null and clears it on
 * every choice. The system bars follow the resolved light or dark theme. A preview renders the
 * gateway with a download handler that always returns false.
 */
package co.galnoren.terminal.app

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import co.galnoren.terminal.app.service.ForegroundService
import co.galnoren.terminal.app.theme.Theme
import co.galnoren.terminal.app.theme.ThemeManager
import co.galnoren.terminal.app.util.BinaryDownloadHandler
import co.galnoren.terminal.app.util.NotificationUtil
import co.galnoren.terminal.h2h.TerminalH2H
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.init
import io.github.vinceglb.filekit.manualFileKitCoreInitialization
import android.Manifest
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.tooling.preview.Preview
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.util.BinaryDownloadHandlerInterface
import co.galnoren.terminal.app.util.InstallState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Keeping the launcher in Compose state, not a plain field, means the dialog recomposes when
     * the callback sets it or the dialog clears it; null means no request is pending.
     */
    var requestPermissionLauncherState: MutableState<ActivityResultLauncher<String>?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {

        // The androidx splash screen has to be installed before super.onCreate so the splash theme
        // is in effect when the activity starts.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        NotificationUtil.cancelTransactionNotification(this)

        FileKit.init(this)

        TerminalH2H.setAutoStartService(false)
        // The trailing lambda receives the launcher for a permission request; assigning it here is
        // the only thing that makes the notification dialog appear.
        TerminalH2H.useForegroundService(
            this,
            ForegroundService::class.java,
            false
        ) { launcher ->
            requestPermissionLauncherState.value = launcher
        }
        FileKit.manualFileKitCoreInitialization(this)
        enableEdgeToEdge()
        this.bluetoothPermission()

        // Created once per onCreate, outside setContent, so every recomposition passes the same
        // handler instance to the gateway.
        val binaryDownloadHandler = BinaryDownloadHandler(this@MainActivity)

        setContent {
            // An explicit app theme wins; SYSTEM or no choice falls back to the device setting
            val isDarkTheme = ThemeManager.theme?.takeIf { it != Theme.SYSTEM }
                ?.equals(Theme.DARK)
                ?: isSystemInDarkTheme()
            // Keyed on isDarkTheme, so the bar styles are reapplied only when the resolved theme
            // flips; onDispose has nothing to undo.
            DisposableEffect(isDarkTheme) {
                enableEdgeToEdge(
                    statusBarStyle = if (!isDarkTheme) {
                        // Both scrim colors are 0, which is fully transparent, and light() asks
                        // for dark bar icons over the light content.
                        SystemBarStyle.light(0, 0)
                    } else {
                        // A transparent scrim with light icons, for dark content.
                        SystemBarStyle.dark(0)
                    },
                    navigationBarStyle = if (!isDarkTheme) {
                        SystemBarStyle.light(0, 0)
                    } else {
                        SystemBarStyle.dark(0)
                    }
                )
                onDispose { }
            }
            // The content lambda ignores config and checkUpdate; the dialog is added only from API
            // 33, where POST_NOTIFICATIONS is a runtime permission.
            GalnorenTerminalGateway(binaryDownloadHandler) { scaffoldProvider,  config, checkUpdate ->
                if (Build.VERSION.SDK_INT >= 33) {
                    NotificationPermissionDialog(scaffoldProvider, requestPermissionLauncherState)
                }
            }
        }
    }
}

@Preview
@Composable
fun AppAndroidPreview() {
    // This stub reports failure for every URL so the preview needs no network.
    GalnorenTerminalGateway(
        object : BinaryDownloadHandlerInterface {
            override suspend fun downloadUrlHandler(url: String, stateFlow: MutableStateFlow<InstallState>): Boolean {
                return false
            }
        }
    )
}

@Composable
fun NotificationPermissionDialog(
    provider: ScaffoldProvider,
    requestPermissionLauncherState: MutableState<ActivityResultLauncher<String>?>
): Unit =
    rememberCoroutineScope().let { scope ->
        // The dialog is shown only while a permission launcher is pending
        if (requestPermissionLauncherState.value != null) {
            // Dismiss, Allow and Deny each set the state to null, which removes the dialog on the
            // next recomposition; Allow launches the request before clearing it, because clearing
            // first would turn the safe call into a no-op.
            AlertDialog(
                onDismissRequest = {
                    requestPermissionLauncherState.value = null
                    scope.launch {
                        // Launched in the composition's coroutine scope so the callback itself
                        // returns at once.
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
                            // Shown the same way as the dismiss message, but only when Deny is
                            // tapped explicitly.
                            provider.showSnackbar("Notifications declined for now.")
                        }
                    }) { Text("Deny") }
                }
            )
        }
    }
