/*
 * Appends each message to one file as a line, whatever its level, and writes it inside the file's
 * useLocked block. On construction it records the file's path and, if the file does not exist yet,
 * creates its parent folder. Two appenders are equal when their paths match, so Configuration's
 * set keeps only one appender per path.
 */
package net.belteria.common.logger

import java.util.concurrent.atomic.AtomicReference

import net.belteria.common.io.File
import net.belteria.common.io.FileManager

class FileAppender(file: File) : Appender {
    private val atomicFile = AtomicReference(file)
    private val path: String

    init {
        val f = atomicFile.get()
        path = f.path()

        if (!f.exists()) {
            // Keeps everything before the last slash, so "logs/app.txt" gives "logs". A path with
            // no slash is returned whole.
            val folder = f.path().substringBeforeLast('/')
            FileManager.mkdirs(folder)
        }
    }

    override fun trace(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun debug(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun info(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun warn(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun error(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (path != (other as FileAppender).path) return false
        return true
    }

    override fun hashCode(): Int = path.hashCode()
}
