package net.belteria.common.util

/**
 * The hex digits are lowercase, as java.util.UUID prints them.
 */
object UUID {
    /**
     * A random (version 4) UUID in its 36-character text form.
     */
    fun random(): String = java.util.UUID.randomUUID().toString()
}
