/*
 * Provides Android-specific Compose helpers for the terminal app. They copy text to the clipboard,
 * show a Bluetooth button labelled with the connection state collected from TerminalBRI, keep a
 * remembered data store, request Bluetooth permissions step by step, and find the hosting
 * Activity. The composable findActivity unwraps the composition's context through ContextWrapper
 * layers, and windowSizeClass depends on that lookup. bluetoothPermission requests at most one
 * missing permission per call, so callers invoke it again to reach later ones.
 */
package co.galnoren.terminal.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.storage.AndroidAppDataStore
import co.galnoren.terminal.app.storage.AppDataStoreInterface
import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.data.ConnectionState

import kotlinx.coroutines.launch

@Composable
fun useCopyToClipboard(): (value: String, title: String?) -> Unit {
    val context = LocalContext.current
    val scaffoldProvider = LocalScaffoldProvider.current
    val scope = rememberCoroutineScope()
    val clipboardManager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The callback is rebuilt only when the scaffold provider changes. clipboardManager and scope
    // are captured from the composition that created it.
    return remember(scaffoldProvider) {
        { text, title ->
            val clipData = ClipData.newPlainText(title ?: "Copied", text)
            clipboardManager.setPrimaryClip(clipData)
            // Android 13+ shows its own confirmation when the clipboard changes
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                scope.launch { scaffoldProvider.showSnackbar(title ?: "Copied") }
            }
        }
    }
}

@Composable
fun BluetoothButton(tid: String?) {
    // Shows DISCONNECTED until the flow emits, and the button label recomposes on each new state.
    val bluetoothConnectionState by TerminalBRI.bluetoothState.collectAsState(ConnectionState.DISCONNECTED)
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val enabled = tid != null
    // Remembered per context and tid, so the lambda sees the current tid. The null check repeats
    // the enabled guard on the button.
    val onClick: () -> Unit = remember(context, tid) {
        {
            if (tid != null) {
                TerminalBRI.useBluetooth(context)
            }
        }
    }
    Button(onClick, enabled = enabled) {
        Text("Bluetooth (${bluetoothConnectionState})")
    }
}

@Composable
fun initializeDataStore(): AppDataStoreInterface {
    val context = LocalContext.current
    // With no remember key, createDataStore runs once for this call site, using the first context.
    // The value returned is the AndroidAppDataStore object itself.
    return remember {
        AndroidAppDataStore.createDataStore(context)
        AndroidAppDataStore
    }
}

/**
 * Request codes passed to requestPermissions, one per permission, so a result callback can tell
 * which request it answers.
 */
const val PERMISSION_BLUETOOTH = 0
const val PERMISSION_BLUETOOTH_ADMIN = 1
const val PERMISSION_BLUETOOTH_CONNECT = 2
const val PERMISSION_BLUETOOTH_SCAN = 3

/**
 * Checks in order: BLUETOOTH then BLUETOOTH_ADMIN below API 31 (S), and BLUETOOTH_CONNECT then
 * BLUETOOTH_SCAN from API 31 on. It returns right after the first denied one is requested. For
 * example, on API 33 with CONNECT granted and SCAN denied, only SCAN is requested, with code 3.
 * When everything is granted, nothing is requested.
 */
fun Activity.bluetoothPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_DENIED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH),
                PERMISSION_BLUETOOTH
            )
            return
        }
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_DENIED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_ADMIN),
                PERMISSION_BLUETOOTH_ADMIN
            )
            return
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_DENIED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                PERMISSION_BLUETOOTH_CONNECT
            )
            return
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_DENIED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                PERMISSION_BLUETOOTH_SCAN
            )
            return
        }
    }
}

fun Context.findActivity(): Activity? {
    var context = this
    // Walks down the baseContext chain. A context that is neither an Activity nor a ContextWrapper
    // ends the loop with null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

@Composable
fun findActivity(): Activity? {
    val context = LocalContext.current
    // key(context) reruns the lookup whenever LocalContext supplies a different context.
    return key(context) { context.findActivity() }
}

@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun windowSizeClass(): WindowSizeClass {
    // Throws a plain Exception when no Activity is reachable, so this must be composed under an
    // Activity context.
    return findActivity()?.let { calculateWindowSizeClass(it) } ?: throw Exception()
}
