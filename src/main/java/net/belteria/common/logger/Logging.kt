/*
 * Creates a new logger for a name; the no-argument form uses an empty name.
 */
package net.belteria.common.logger

object Logging {
    fun logger(name: String): Logger = LoggerImpl(name)
    fun logger(): Logger = LoggerImpl("")
}
