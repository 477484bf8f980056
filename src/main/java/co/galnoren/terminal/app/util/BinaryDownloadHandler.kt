/*
 * Downloads an APK from a URL into the app cache and hands it to the system package installer,
 * reporting progress and errors as InstallState values in a MutableStateFlow. downloadUrlHandler
 * is the entry point. If the app may already install packages, it downloads at once. Otherwise it
 * opens the unknown-sources settings screen, and the result callback registered in init starts the
 * same download when the user returns. The url and stateFlow fields carry the request across that
 * settings round trip, so downloadUrlHandler sets them before the launcher fires.
 */
package co.galnoren.terminal.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class BinaryDownloadHandler(
    val activity: ComponentActivity
) : BinaryDownloadHandlerInterface {

    /**
     * Registered in init because AndroidX requires result launchers to be registered before the
     * activity reaches STARTED, so this handler must be created early in the activity's lifecycle.
     */
    private var installPermissionLauncher: ActivityResultLauncher<Intent>
    var url: String? = null
    var stateFlow = MutableStateFlow<InstallState>(InstallState.Idle)

    init {
        installPermissionLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (activity.canInstallPackages()) {
                    // The launcher callback cannot suspend, so the download is started in a new IO
                    // coroutine scope.
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        url?.let { url ->
                            downloadAndInstall(activity, url) { state ->
                                stateFlow.value = state
                            }
                        }
                    }
                } else {
                    // Setting Idle first makes Failed differ from the current value, so collectors
                    // still see it after an identical earlier failure.
                    stateFlow.value = InstallState.Idle
                    stateFlow.value = InstallState.Failed("Permission to install unknown apps is required.")
                }
            }
    }

    override suspend fun downloadUrlHandler(
        url: String,
        stateFlow: MutableStateFlow<InstallState>
    ): Boolean {
        // Both fields are stored before settings may open, because the callback in init reads them
        // when the user comes back.
        this.url = url
        this.stateFlow = stateFlow
        if (activity.canInstallPackages()) {
            downloadAndInstall(activity, url) { state ->
                stateFlow.value = state
            }
        } else {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            installPermissionLauncher.launch(intent)
        }
        // Returns true in both branches, so success and failure are reported only through
        // stateFlow.
        return true
    }

    fun Context.canInstallPackages(): Boolean = packageManager.canRequestPackageInstalls()

    suspend fun downloadAndInstall(
        context: Context,
        url: String,
        onStateChange: (InstallState) -> Unit
    ) {
        try {
            // Emitted before the connection opens, so progress shows at once.
            onStateChange(InstallState.Downloading(0f))
            val apkFile = context.downloadApk(url) {
                onStateChange(InstallState.Downloading(it))
            }
            context.triggerInstall(apkFile)
            // Reached once the installer screen has been started, not when installation finishes.
            onStateChange(InstallState.Idle)
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception without a message still yields a Failed state with fallback text.
            onStateChange(InstallState.Failed(e.message ?: "Unknown error"))
        }
    }

    private suspend fun Context.downloadApk(
        urlString: String,
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // The fixed name means each download overwrites the previous file.
        val file = File(cacheDir, "update.apk")
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        // This is -1 when the server sends no length, and the check below then skips progress.
        // Otherwise, for example, 1,000,000 of 4,000,000 bytes reports 0.25.
        val contentLength = conn.contentLengthLong
        conn.inputStream.use { input ->
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(8192)
                var totalRead = 0L
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    totalRead += bytesRead
                    if (contentLength > 0) {
                        onProgress(totalRead.toFloat() / contentLength)
                    }
                }
            }
        }
        file
    }

    private fun Context.triggerInstall(file: File) {
        val uri =
            FileProvider.getUriForFile(this, "${packageName}.provider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI. NEW_TASK allows starting from a
            // non-activity Context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }
}
