/*
 * Tests the global logging Configuration: its appenders and level decide what a logger passes on,
 * and LogFileHelper names one file per day in cacheDir and drops old ones. Because Configuration
 * is shared, reset runs after each test to remove every appender and restore level INFO.
 */
package net.belteria.common.logger

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import net.belteria.common.io.FileManager
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val context = Context(RuntimeEnvironment.getApplication())
    private val folder = RuntimeEnvironment.getApplication().cacheDir.absolutePath

    @After
    fun reset() {
        Configuration.appenders.forEach { Configuration.removeAppender(it) }
        Configuration.logLevel = LoggingLevel.INFO
    }

    @Test
    fun `logger writes what its level lets through to the console and to the day's file`() {
        val helper = LogFileHelper("TEST", context)
        val today = "$folder/TEST_${DateTime().format("yyyy-MM-dd")}.txt"
        // The day's path is listed even before any appender has written to it.
        assertEquals(listOf(today), helper.getLogFilePaths())
        val file = helper.addAppender(LoggingLevel.INFO)
        Configuration.addAppender(ConsoleOutputAppender)
        val console = ByteArrayOutputStream()
        val out = System.out
        // An autoflush PrintStream captures the console appender's output; the finally block
        // restores the real System.out even if logging throws.
        System.setOut(PrintStream(console, true))
        try {
            val logger = Logging.logger("Job")
            logger.debug { "hidden" }
            logger.info { "shown" }
            logger.error("tag", IllegalStateException("boom")) { "failed" }
        } finally {
            System.setOut(out)
        }
        assertEquals(today, file.path())
        val lines = file.readText().lines().filter { it.isNotEmpty() }
        // At INFO the debug line is dropped, leaving only the info and error lines.
        assertEquals(2, lines.size)
        assertTrue(lines[0].endsWith(" INFO: [Job] shown"))
        assertTrue(lines[1].endsWith(" ERROR: [Job] tag failed, Caused by: 'java.lang.IllegalStateException: boom'"))
        // Only the info line is in the captured output; everything up to its first "Z" is cut off
        // before comparing.
        assertEquals(" INFO: [Job] shown", console.toString().trim().substringAfter("Z"))
        assertEquals(listOf(today), helper.getLogFilePaths())
        assertEquals(LogFileInfo(folder, listOf(today)), helper.logFileInfo)
    }

    @Test
    fun `level order and a failing message`() {
        val lines = mutableListOf<Any?>()
        // Records each call with a level letter, so the order of levels can be checked.
        Configuration.addAppender(object : Appender {
            override fun trace(message: Any?) { lines += "T $message" }
            override fun debug(message: Any?) { lines += "D $message" }
            override fun info(message: Any?) { lines += "I $message" }
            override fun warn(message: Any?) { lines += "W $message" }
            override fun error(message: Any?) { lines += "E $message" }
        })
        Configuration.logLevel = LoggingLevel.WARN
        val logger = Logging.logger("L")
        logger.info { "no" }
        logger.warn { "yes" }
        // A message lambda that throws is caught, and the failure is logged at ERROR in its place.
        logger.error { throw IllegalArgumentException("x") }
        Configuration.logLevel = LoggingLevel.TRACE
        // A null tag is printed as "null" before the message.
        logger.trace(null as String?) { "t" }
        // info is below WARN and is dropped; trace passes once the level is lowered to TRACE.
        assertEquals(listOf("W", "E", "T"), lines.map { it.toString().take(1) })
        assertTrue(lines[1].toString().endsWith("[L] Log message invocation failed: java.lang.IllegalArgumentException: x"))
        assertTrue(lines[2].toString().endsWith("[L] null t"))
    }

    @Test
    fun `files older than seven days are dropped`() {
        FileManager.mkdirs(folder)
        // Builds the file name for the date n days ago, using days × 86,400 seconds.
        val name = { days: Int -> "TEST_${DateTime().minus(days * 86400).format("yyyy-MM-dd")}.txt" }
        listOf(name(8), name(6), "other.txt").forEach { java.io.File(folder, it).writeText("x") }
        // Creating the helper is enough to delete the file that is eight days old.
        val helper = LogFileHelper("TEST", context)
        assertFalse(FileManager.exists("$folder/${name(8)}"))
        // other.txt does not match the TEST_ date pattern, so it is neither deleted nor listed.
        assertTrue(FileManager.exists("$folder/other.txt"))
        assertEquals(listOf("$folder/${name(6)}"), helper.getLogFilePaths())
    }
}
