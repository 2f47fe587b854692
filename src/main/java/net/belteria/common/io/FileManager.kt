/*
 * Stateless helpers over paths. Each call builds a fresh java.io.File from the string. The read
 * methods check that the path exists and is not a directory, and return null otherwise. The
 * listing methods return an empty list when nothing can be listed.
 */
package net.belteria.common.io

import java.io.FileInputStream
import java.io.File as JFile

object FileManager {

    fun exists(path: String) = JFile(path).exists()
    fun fileExists(path: String): Boolean {
        val file = JFile(path)
        return file.exists() && !file.isDirectory
    }

    fun readFile(path: String): ByteArray? {
        val file = JFile(path)
        if (file.exists() && !file.isDirectory) {
            return file.readBytes()
        }
        return null
    }

    fun readFileSlice(path: String, range: IntRange): ByteArray? {
        val file = JFile(path)
        if (file.exists() && !file.isDirectory) {
            val inputStream = FileInputStream(file)
            val paddedBytes = ByteArray(range.count())
            // The array always has range.count() bytes, and any past end of file are left zero.
            // For example, 0..9 on a 4-byte file gives four data bytes followed by six zeros.
            inputStream.skip(range.first.toLong())
            inputStream.read(paddedBytes, 0, range.count())
            inputStream.close()
            return paddedBytes
        }
        return null
    }

    fun readFileText(path: String): String? {
        val file = JFile(path)
        if (file.exists() && !file.isDirectory) {
            return file.readText()
        }
        return null
    }

    fun ls(path: String): List<String> {
        val file = JFile(path)
        // listFiles returns null when the path is not a readable directory, so that case maps to
        // an empty list.
        if (file.listFiles() == null) return mutableListOf()
        return file.listFiles()
            .map { it.name }
    }

    fun lsDir(path: String): List<String> {
        val files = JFile(path).listFiles()
        if (files.isNullOrEmpty()) return emptyList()
        return files.filter { it.isDirectory }.map { it.name }
    }

    fun lsFiles(path: String): List<String> {
        val file = JFile(path)
        return file.listFiles()?.filter { !it.isDirectory }?.map { it.name } ?: emptyList()
    }

    fun cwd() = System.getProperty("user.dir") as String

    fun mkdir(path: String) = JFile(path).mkdir()

    fun mkdirs(path: String) = JFile(path).mkdirs()

    fun rm(path: String) = JFile(path).deleteRecursively()
}
