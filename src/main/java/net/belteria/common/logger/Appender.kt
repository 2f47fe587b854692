/*
 * Receives a message at one of five severity levels, one method each.
 */
package net.belteria.common.logger

interface Appender {
    fun trace(message: Any?)
    fun debug(message: Any?)
    fun info(message: Any?)
    fun warn(message: Any?)
    fun error(message: Any?)
}
