package net.belteria.common.logger

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter

/**
 * Formats log messages with an ISO 8601 timestamp header, the log level,
 * the logger name and an optional tag, followed by the actual message and
 * the cause chain of an optional throwable.
 */
object DefaultMessageFormatter : Formatter{
    /**
     * The message lambda is evaluated here, through toStringSafe, so a throwing lambda yields an
     * error text instead of an exception.
     */
    override fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any?) =
        "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] ${msg.toStringSafe()}"

    override fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any?, t: Throwable?) =
        "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] ${msg.toStringSafe()}${throwableToString(t)}"

    /**
     * A null tag is printed as the text "null" between the logger name and the message.
     */
    override fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any?) =
        "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] $tag ${msg.toStringSafe()}"

    override fun formatMessage(
        level: LoggingLevel,
        loggerName: String,
        tag: String?,
        msg: () -> Any?,
        t: Throwable?
    ) = "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] $tag ${msg.toStringSafe()}${throwableToString(t)}"

    /**
     * Returns an empty string for a null throwable; otherwise each link of the cause chain adds ",
     * Caused by: '...'", starting with the throwable itself.
     */
    private fun throwableToString(throwable: Throwable?): String {
        var str = ""
        throwable ?: return str

        var currentThrowable: Throwable? = throwable
        // Stops when a cause points to itself; a longer cycle such as A to B to A would loop
        // forever.
        while (currentThrowable != null && currentThrowable.cause != currentThrowable) {
            str += ", Caused by: '${currentThrowable}'"
            currentThrowable = currentThrowable.cause
        }
        return str
    }
}
