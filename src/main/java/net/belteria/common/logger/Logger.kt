/*
 * Declares the logging calls: one method per level, each with and without a throwable. Messages
 * are passed as lambdas, so the text is built only when an implementation invokes them.
 */
package net.belteria.common.logger

interface Logger {
    fun trace(msg: () -> Any?)
    fun trace(t: Throwable?, msg: () -> Any?)

    fun debug(msg: () -> Any?)
    fun debug(t: Throwable?, msg: () -> Any?)

    fun info(msg: () -> Any?)
    fun info(t: Throwable?, msg: () -> Any?)

    fun warn(msg: () -> Any?)
    fun warn(t: Throwable?, msg: () -> Any?)

    fun error(msg: () -> Any?)
    fun error(t: Throwable?, msg: () -> Any?)

    /**
     * These tagged variants mirror the calls above, with the tag placed before the optional
     * throwable.
     */
    fun trace(tag: String?, msg: () -> Any?)
    fun trace(tag: String?, t: Throwable?, msg: () -> Any?)

    fun debug(tag: String?, msg: () -> Any?)
    fun debug(tag: String?, t: Throwable?, msg: () -> Any?)

    fun info(tag: String?, msg: () -> Any?)
    fun info(tag: String?, t: Throwable?, msg: () -> Any?)

    fun warn(tag: String?, msg: () -> Any?)
    fun warn(tag: String?, t: Throwable?, msg: () -> Any?)

    fun error(tag: String?, msg: () -> Any?)
    fun error(tag: String?, t: Throwable?, msg: () -> Any?)
}
