/*
 * Wraps a string captured at construction and returns it unchanged on every call.
 */
package net.belteria.cibo

internal class CallDelegatesMessage(
    private val message: String,
) : () -> String {

    override fun invoke(): String = message

}
