// Replacement for FileKit core (no Android build that fits Kotlin 2.2 is served here): a file the
// user picked through the Storage Access Framework, read and written through the ContentResolver.
package io.github.vinceglb.filekit

import android.content.Context
import android.net.Uri

object FileKit {
    internal var context: Context? = null
}

fun FileKit.manualFileKitCoreInitialization(context: Context) {
    this.context = context.applicationContext
}

class PlatformFile(val uri: Uri)

val PlatformFile.path: String get() = uri.toString()

private val PlatformFile.resolver get() = checkNotNull(FileKit.context) { "FileKit is not initialized" }.contentResolver

suspend fun PlatformFile.readString(): String =
    checkNotNull(resolver.openInputStream(uri)) { "Cannot read $uri" }.use { it.readBytes().decodeToString() }

suspend fun PlatformFile.writeString(text: String) {
    checkNotNull(resolver.openOutputStream(uri, "wt")) { "Cannot write $uri" }.use { it.write(text.encodeToByteArray()) }
}
