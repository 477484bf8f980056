// Replacement for korlibs-io's local file system (not served here): the members the app calls,
// over java.io and java.util.zip.
package korlibs.io.file.std

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class VfsFile(internal val file: File) {
    val absolutePath: String get() = file.absolutePath

    fun delete(): Boolean = file.delete()
}

fun localVfs(path: String): VfsFile = VfsFile(File(path))

/** Zips every file below this folder into [zipFile], with paths relative to this folder. */
suspend fun VfsFile.createZipFromTreeTo(zipFile: VfsFile) {
    check(file.isDirectory) { "$absolutePath is not a folder" }
    ZipOutputStream(zipFile.file.outputStream()).use { zip ->
        file.walkTopDown().filter { it.isFile }.forEach { source ->
            zip.putNextEntry(ZipEntry(source.relativeTo(file).invariantSeparatorsPath))
            source.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
}
