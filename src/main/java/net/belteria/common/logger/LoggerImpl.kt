/*
 * Every public overload funnels into the private log(level, format). That method checks the level
 * before anything runs, so neither the message lambda nor the formatter is evaluated for a dropped
 * level. The two middle overloads only choose which formatMessage form receives the tag and
 * throwable. Configuration is global and read on every call, so changes to its level, formatter or
 * appenders take effect with the next message.
 */
package net.belteria.common.logger

/**
 * Drops messages below [Configuration.logLevel], formats the rest with [Configuration.formatter]
 * and hands them to every appender.
 */
class LoggerImpl(private val name: String) : Logger {

    /**
     * format receives the current formatter and builds the final message. Its result is passed
     * unchanged to each appender.
     */
    private fun log(level: LoggingLevel, format: (Formatter) -> Any?) {
        // Levels compare by declaration order, ERROR lowest. With logLevel INFO, DEBUG (3) > INFO
        // (2) returns early, while WARN (1) is written.
        if (level > Configuration.logLevel) return
        // The message is formatted once, before the loop, so every appender gets the same object
        // and msg runs only once.
        val message = format(Configuration.formatter)
        Configuration.appenders.forEach {
            // Each appender gets the method matching the level, so appender-side filtering by
            // method still works.
            when (level) {
                LoggingLevel.ERROR -> it.error(message)
                LoggingLevel.WARN -> it.warn(message)
                LoggingLevel.INFO -> it.info(message)
                LoggingLevel.DEBUG -> it.debug(message)
                LoggingLevel.TRACE -> it.trace(message)
            }
        }
    }

    /**
     * Used by the overloads that take both a tag and a throwable. Both are passed through even
     * when null.
     */
    private fun log(level: LoggingLevel, tag: String?, t: Throwable?, msg: () -> Any?) =
        log(level) { it.formatMessage(level, name, tag, msg, t) }

    private fun log(level: LoggingLevel, t: Throwable?, msg: () -> Any?) =
        log(level) { it.formatMessage(level, name, msg, t) }

    /**
     * The overloads without a throwable call the formatMessage form that takes no Throwable at
     * all, rather than passing null.
     */
    override fun trace(msg: () -> Any?) = log(LoggingLevel.TRACE) { it.formatMessage(LoggingLevel.TRACE, name, msg) }
    override fun trace(t: Throwable?, msg: () -> Any?) = log(LoggingLevel.TRACE, t, msg)
    override fun debug(msg: () -> Any?) = log(LoggingLevel.DEBUG) { it.formatMessage(LoggingLevel.DEBUG, name, msg) }
    override fun debug(t: Throwable?, msg: () -> Any?) = log(LoggingLevel.DEBUG, t, msg)
    override fun info(msg: () -> Any?) = log(LoggingLevel.INFO) { it.formatMessage(LoggingLevel.INFO, name, msg) }
    override fun info(t: Throwable?, msg: () -> Any?) = log(LoggingLevel.INFO, t, msg)
    override fun warn(msg: () -> Any?) = log(LoggingLevel.WARN) { it.formatMessage(LoggingLevel.WARN, name, msg) }
    override fun warn(t: Throwable?, msg: () -> Any?) = log(LoggingLevel.WARN, t, msg)
    override fun error(msg: () -> Any?) = log(LoggingLevel.ERROR) { it.formatMessage(LoggingLevel.ERROR, name, msg) }
    override fun error(t: Throwable?, msg: () -> Any?) = log(LoggingLevel.ERROR, t, msg)

    /**
     * Tagged overloads without a throwable use the formatMessage form with a tag but no Throwable.
     */
    override fun trace(tag: String?, msg: () -> Any?) = log(LoggingLevel.TRACE) { it.formatMessage(LoggingLevel.TRACE, name, tag, msg) }
    override fun trace(tag: String?, t: Throwable?, msg: () -> Any?) = log(LoggingLevel.TRACE, tag, t, msg)
    override fun debug(tag: String?, msg: () -> Any?) = log(LoggingLevel.DEBUG) { it.formatMessage(LoggingLevel.DEBUG, name, tag, msg) }
    override fun debug(tag: String?, t: Throwable?, msg: () -> Any?) = log(LoggingLevel.DEBUG, tag, t, msg)
    override fun info(tag: String?, msg: () -> Any?) = log(LoggingLevel.INFO) { it.formatMessage(LoggingLevel.INFO, name, tag, msg) }
    override fun info(tag: String?, t: Throwable?, msg: () -> Any?) = log(LoggingLevel.INFO, tag, t, msg)
    override fun warn(tag: String?, msg: () -> Any?) = log(LoggingLevel.WARN) { it.formatMessage(LoggingLevel.WARN, name, tag, msg) }
    override fun warn(tag: String?, t: Throwable?, msg: () -> Any?) = log(LoggingLevel.WARN, tag, t, msg)
    override fun error(tag: String?, msg: () -> Any?) = log(LoggingLevel.ERROR) { it.formatMessage(LoggingLevel.ERROR, name, tag, msg) }
    override fun error(tag: String?, t: Throwable?, msg: () -> Any?) = log(LoggingLevel.ERROR, tag, t, msg)
}
