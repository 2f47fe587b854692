/*
 * Holds the process-wide logging settings: the minimum level, the registered appenders and the
 * message formatter. Each setting sits in an AtomicReference, so a read from any thread sees the
 * latest stored value. The level starts at INFO, the appender set starts empty and the formatter
 * defaults to DefaultMessageFormatter.
 */
package net.belteria.common.logger

import java.util.concurrent.atomic.AtomicReference

import net.belteria.common.util.concurrent.freeze

object Configuration {
    private val atomicLogLevel = AtomicReference(LoggingLevel.INFO)
    private val atomicAppenders = AtomicReference<Set<Appender>>(setOf())
    private val atomicFormatter = AtomicReference<Formatter>(DefaultMessageFormatter)

    @Suppress("MemberVisibilityCanBePrivate")
    var logLevel: LoggingLevel
        get() = atomicLogLevel.get()
        set(value) {
            atomicLogLevel.set(value)
        }

    val appenders: Set<Appender> get() = atomicAppenders.get()

    fun addAppender(appender: Appender) {
        // Builds a new set instead of changing the stored one, so a set read earlier through
        // appenders stays as it was. An appender equal to one already present is not added again.
        atomicAppenders.set((atomicAppenders.get() + appender).freeze())
    }

    fun removeAppender(appender: Appender) {
        atomicAppenders.set((atomicAppenders.get() - appender).freeze())
    }

    var formatter: Formatter
        get() = atomicFormatter.get()
        set(value) {
            atomicFormatter.set(value)
        }
}
