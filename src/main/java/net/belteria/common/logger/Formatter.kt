/*
 * Turns a level, a logger name, a lazy message and an optional tag and throwable into an output
 * value. The four overloads cover each combination of tag and throwable.
 */
package net.belteria.common.logger

interface Formatter {
    fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any?): Any?
    fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any?, t: Throwable?): Any?
    fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any?): Any?
    fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any?, t: Throwable?): Any?
}
