/*
 * Reads app files by looking first in the app's private files directory and falling back to the
 * packaged assets when no such file exists there. readFile and readFileSlice share this lookup.
 * readFileString decodes readFile's bytes, and ls falls back to assets only when the
 * files-directory listing is empty. Failures while reading assets are swallowed and come back as
 * null; only slice failures are logged. The folder helpers return File wrappers without creating
 * anything on disk.
 */
package net.belteria.common.io

import android.content.Context

class ResourcesManager(private val ctx: Context) {

    fun readFile(path: String): ByteArray? {
        var relativeFilePath = path
        // A path with exactly one slash, such as "/a.bin", has that slash removed and becomes
        // "a.bin". Paths with two or more slashes keep them all.
        if (relativeFilePath.countSubstring("/") == 1) {
            relativeFilePath = relativeFilePath.replaceFirst("/", "")
        }

        val fullPath = this.ctx.filesDir.absolutePath + "/$relativeFilePath"
        if (FileManager.fileExists(fullPath)) {
            return FileManager.readFile(fullPath)
        } else {
            var bytes: ByteArray? = null
            try {
                val inputStream = this.ctx.assets.open(relativeFilePath)
                bytes = inputStream.readBytes()
                inputStream.close()
            } catch (e: Exception) {
            }
            return bytes
        }
    }

    fun readFileSlice(path: String, range: IntRange): ByteArray? {
        var relativeFilePath = path
        if (relativeFilePath.countSubstring("/") == 1) {
            relativeFilePath = relativeFilePath.replaceFirst("/", "")
        }

        val fullPath = this.ctx.filesDir.absolutePath + "/$relativeFilePath"
        if (FileManager.fileExists(fullPath)) {
            return FileManager.readFileSlice(fullPath, range)
        } else {
            var mappedBytes: ByteArray? = null
            try {
                val buffer = ByteArray(range.count())
                // openFd fails for assets stored compressed in the package. Any such failure is
                // caught below and logged, and the method returns null.
                val fd = this.ctx.assets.openFd(relativeFilePath)
                val inputStream = fd.createInputStream()

                inputStream.skip(range.first.toLong())
                inputStream.read(buffer, 0, range.count())
                mappedBytes = buffer
                inputStream.close()
                fd.close()
            } catch (e: Exception) {
                logger.error(e) { "readFileSlice - error" }
            }

            return mappedBytes
        }
    }

    fun readFileString(path: String): String? {
        val bytes = readFile(path) ?: return null
        return bytes.decodeToString()
    }

    /**
     * Checks the assets only, using the path as given. The read methods, by contrast, try the
     * files directory first and strip a lone slash.
     */
    fun fileExists(path: String): Boolean {
        var exist = false
        try {
            val i = this.ctx.assets.open(path)
            i.close()
            exist = true
        } catch (e: Exception) {
        }
        return exist
    }

    fun ls(path: String): List<String> {
        val firstChar = if (path.startsWith("/")) "" else "/"
        val slashPrefixedPath = "$firstChar$path"
        val pathToSearch = this.ctx.filesDir.absolutePath + slashPrefixedPath
        var fileList = FileManager.ls(pathToSearch)
        if (fileList.isEmpty()) {
            val files = this.ctx.assets.list(path)
            fileList = files?.toList() ?: emptyList()
        }
        return fileList
    }

    fun documentsFolder(): String {
        return this.ctx.filesDir.absolutePath
    }

    fun tempFolder(): String {
        return this.ctx.cacheDir.absolutePath
    }

    fun createFileInDocumentsFolder(name: String): File {
        val filePath = "${documentsFolder()}/${name}"
        return File(filePath)
    }

    fun createTempFile(prefix: String, suffix: String): File {
        return File("${tempFolder()}/$prefix$suffix")
    }

}
