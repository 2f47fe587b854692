/*
 * Wraps a java.io.File at the given path and forwards each call straight to it, so reads and
 * writes hit the disk on every call. useLocked only serialises callers that lock this same wrapper
 * instance, and close has nothing to release.
 */
package net.belteria.common.io

import java.io.FileInputStream
import java.io.File as JFile

class File(
    path: String
) {

    private val file = JFile(path)

    fun path() = file.absolutePath

    fun exists() = file.exists()
    fun isEmpty(): Boolean = file.length() == 0L
    fun remove() = file.deleteRecursively()

    fun read() = file.readBytes()
    /**
     * Skips to range.first and reads up to range.count() bytes into a fresh array, so 3..6 reads
     * four bytes starting at offset 3. Any bytes not read stay zero.
     */
    fun readBytesSlice(range: IntRange): ByteArray? {
        val inputStream = FileInputStream(file)
        val paddedBytes = ByteArray(range.count())
        inputStream.skip(range.first.toLong())
        inputStream.read(paddedBytes, 0, range.count())
        inputStream.close()
        return paddedBytes
    }

    fun readText() = file.readText()

    fun create() = file.createNewFile()
    fun mkdir() = file.mkdir()

    fun append(text: String) = file.appendText(text)

    fun appendLine(text: String) = file.appendText("$text\n")

    fun append(bytes: ByteArray) = file.appendBytes(bytes)

    fun write(text: String) = file.writeText(text)

    fun write(bytes: ByteArray) = file.writeBytes(bytes)

    fun useLocked(block: (File) -> Unit) = synchronized(this) { block(this) }

    fun close() {}

}
