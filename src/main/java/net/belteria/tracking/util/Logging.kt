/*
 * Switches logging to debug level and attaches a file appender that writes to a new temporary text
 * file, which is returned.
 */
package net.belteria.tracking.util

import net.belteria.common.io.File
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.FileAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime

private fun createLogFile(context: Context): File =
    context.resourcesManager.createTempFile("BELTERIA_TRACKING_${DateTime().format("yyyy-MM-dd")}", ".txt")

fun initLogger(context: Context): File {
    Configuration.logLevel = LoggingLevel.DEBUG
    val file: File = createLogFile(context).also {
        // Each call registers a fresh FileAppender, so repeated calls attach another log file.
        Configuration.addAppender(FileAppender(it))
    }
    return file
}
