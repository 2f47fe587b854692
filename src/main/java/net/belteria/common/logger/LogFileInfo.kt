package net.belteria.common.logger

/**
 * The folder of a helper's log files and their paths, newest first.
 */
data class LogFileInfo(val folder: String, val filePaths: List<String>)
