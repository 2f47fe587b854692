package net.belteria.common.logger

import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime

/**
 * A class for managing log files.
 * It provides functionality for adding file appenders with configurable logging levels,
 * retrieving log file paths, and cleaning up old log files based on a retention policy.
 *
 * @param prefix The base name for log files (e.g., "mylog" for "mylog_2023-01-01.txt").
 * @param context The context whose temp folder holds the log files.
 */
class LogFileHelper(prefix: String, context: Context) {
    private val tempFolder: String = context.resourcesManager.tempFolder().trimEnd('/')
    /**
     * The dot before "txt" is unescaped and matches any character; the three groups hold year,
     * month and day.
     */
    private val regex = Regex("${prefix}_(\\d{4})-(\\d{2})-(\\d{2}).txt")
    private val currentDateLogFileName: String =
        "$tempFolder/${prefix}_${DateTime().format("yyyy-MM-dd")}.txt"

    init {
        // Runs once per construction with the default retention of seven days.
        deleteOldLogFiles()
    }

    /**
     * Retrieves a sorted list of paths for all available log files.
     * The list is sorted in descending order to typically show the most recent logs first.
     *
     * @return A list of full paths to the log files.
     */
    fun getLogFilePaths(): List<String> {
        return FileManager.ls(tempFolder)
            .filter { regex.matches(it) }
            .map { "$tempFolder/$it" }
            .sortedDescending()
            .ifEmpty {
                listOf(currentDateLogFileName)
            }
    }

    /**
     * The log folder and the paths of getLogFilePaths.
     */
    val logFileInfo: LogFileInfo get() = LogFileInfo(tempFolder, getLogFilePaths())

    fun addAppender(loggingLevel: LoggingLevel): File {
        // Sets the global level for every logger, not just this file.
        Configuration.logLevel = loggingLevel
        val logFile = createLogFile()
        Configuration.addAppender(FileAppender(logFile))
        return logFile
    }

    private fun createLogFile(): File = File(currentDateLogFileName).also {
        if (!it.exists()) {
            it.create()
        }
    }

    /**
     * Deletes log files older than a specified number of days.
     *
     * @param olderThanDays The number of days after which log files should be deleted.
     *                      Defaults to 7 days. If set to 0 or less, no files are deleted.
     */
    private fun deleteOldLogFiles(olderThanDays: Int = 7) {
        if (olderThanDays <= 0) return
        try {
            val cutoffDateValue =
                DateTime().minus(olderThanDays * 24 * 60 * 60).format("yyyyMMdd").toInt()
            FileManager.ls(tempFolder)
                .mapNotNull { fileName ->
                    regex.matchEntire(fileName)
                        ?.let { match ->
                            val fileDateValue = match.groupValues.takeLast(3).joinToString("").toInt()
                            fileName.takeIf { fileDateValue < cutoffDateValue }
                        }
                }
                .map { fileName -> "$tempFolder/$fileName" }
                .forEach { filePath -> FileManager.rm(filePath) }
        } catch (e: Throwable) {
            Logging.logger("LogFileHelper").error (e) { "Failed to cleanup logfiles" }
        }
    }
}
