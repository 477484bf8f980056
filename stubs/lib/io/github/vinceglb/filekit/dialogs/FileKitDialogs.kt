// Replacement for FileKit's dialogs (not served here), over the Storage Access Framework: the
// activity passed to init registers the open and create document contracts, and each dialog
// suspends until the user picks a file or cancels (null).
package io.github.vinceglb.filekit.dialogs

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.manualFileKitCoreInitialization
import kotlinx.coroutines.CompletableDeferred

sealed class FileKitType {
    class File(vararg val extensions: String) : FileKitType()
}

private var pending: CompletableDeferred<Uri?>? = null
private var openLauncher: ActivityResultLauncher<Array<String>>? = null
private val createLaunchers = mutableMapOf<String, ActivityResultLauncher<String>>()
private var hostActivity: ComponentActivity? = null

private val onResult: (Uri?) -> Unit = { pending?.complete(it) }

fun FileKit.init(activity: ComponentActivity) {
    manualFileKitCoreInitialization(activity)
    hostActivity = activity
    openLauncher = activity.registerForActivityResult(ActivityResultContracts.OpenDocument(), onResult)
    createLaunchers.clear()
}

private fun mimeType(extension: String?) =
    extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) } ?: "application/octet-stream"

private suspend fun awaitUri(launch: () -> Unit): Uri? =
    CompletableDeferred<Uri?>().also { pending = it; launch() }.await()

suspend fun FileKit.openFilePicker(type: FileKitType = FileKitType.File()): PlatformFile? {
    val extensions = (type as FileKitType.File).extensions
    val launcher = checkNotNull(openLauncher) { "FileKit.init(activity) was not called" }
    val types = extensions.map { mimeType(it) }.ifEmpty { listOf("*/*") }.toTypedArray()
    return awaitUri { launcher.launch(types) }?.let { PlatformFile(it) }
}

suspend fun FileKit.openFileSaver(suggestedName: String, extension: String? = null): PlatformFile? {
    val owner = checkNotNull(hostActivity) { "FileKit.init(activity) was not called" }
    val mime = mimeType(extension)
    // A contract per MIME type, registered once: the activity result registry keeps it for the
    // activity's lifetime.
    val launcher = createLaunchers.getOrPut(mime) {
        owner.activityResultRegistry.register("filekit-save-$mime", ActivityResultContracts.CreateDocument(mime), onResult)
    }
    return awaitUri { launcher.launch(extension?.let { "$suggestedName.$it" } ?: suggestedName) }?.let { PlatformFile(it) }
}
