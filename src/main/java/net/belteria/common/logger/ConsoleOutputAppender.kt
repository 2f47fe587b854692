/*
 * Prints every message to standard output, except error-level messages, which go to standard
 * error.
 */
package net.belteria.common.logger

object ConsoleOutputAppender : Appender {
    override fun trace(message: Any?) = println(message)

    override fun debug(message: Any?) = println(message)

    override fun info(message: Any?) = println(message)

    override fun warn(message: Any?) = println(message)

    override fun error(message: Any?) = System.err.println(message)
}
